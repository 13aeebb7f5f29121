/*
 * Drains the body into memory, hands the bytes to processBytes, and returns the same array so the
 * caller can store it. By default no response is cacheable.
 */
package com.mirafen.network.http.response;

import com.mirafen.network.http.exception.MirafenProcessResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a response body into the caller's data. Subclass it and implement processBytes.
 */
public abstract class AbsHttpResponse {

	/**
	 * Read the whole body and hand it to processBytes
	 * 
	 * @param contentLength
	 *            Length the server sent, or -1
	 * @return The body, for the cache
	 */
	public byte[] process(InputStream inputStream, int contentLength)
	        throws IOException, MirafenProcessResponseException {
		// A positive length presizes the buffer; -1 or 0 starts it at 1024 bytes, and it grows as
		// needed.
		ByteArrayOutputStream body = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 1024);
		byte[] buffer = new byte[4096];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		// The stream is closed before processBytes runs, so an exception from the processor leaves
		// it already closed.
		inputStream.close();
		byte[] data = body.toByteArray();
		processBytes(data);
		return data;
	}

	/**
	 * Handle the body. Runs on the worker thread
	 */
	public abstract void processBytes(byte[] data) throws MirafenProcessResponseException;

	/**
	 * @return true when this processor's responses may be cached
	 */
	public boolean isAcceptCache() {
		return false;
	}
}
