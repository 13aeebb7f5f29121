/*
 * Wraps the Android encoder with NO_WRAP so the output has no line breaks, which a single header
 * value needs.
 */
package com.mirafen.support;

import java.nio.charset.Charset;

/**
 * Base64 for header values.
 */
public class Base64 {

	/**
	 * @return Base64 of the UTF-8 bytes of value, with no line breaks
	 */
	public static String encode(String value) {
		return android.util.Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")),
		        android.util.Base64.NO_WRAP);
	}
}
