/*
 * Hashes the UTF-8 bytes of the value with MD5 and renders the 16 result bytes as 32 lowercase hex
 * digits.
 */
package com.mirafen.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as hex strings.
 */
public class Digest {

	/**
	 * @return Lowercase hex MD5 of the UTF-8 bytes of value
	 */
	public static String MD5(String value) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// %02x formats a Byte as unsigned with two digits, so -1 becomes ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
