/*
 * Thrown from processBytes; the tests expect it to reach onError with this exact class.
 */
package com.mirafen.network.http.exception;

/**
 * The response processor could not handle the body.
 */
public class MirafenProcessResponseException extends MirafenNetworkExeception {

	public MirafenProcessResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
