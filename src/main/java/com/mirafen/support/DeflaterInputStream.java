/*
 * Inflates a zlib-wrapped stream. The default Inflater expects the zlib header, so raw deflate
 * data without one cannot be decoded.
 */
package com.mirafen.support;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decodes a body sent with <b>Content-Encoding: deflate</b> (zlib format).
 */
public class DeflaterInputStream extends InflaterInputStream {

	public DeflaterInputStream(InputStream inputStream) {
		super(inputStream);
	}
}
