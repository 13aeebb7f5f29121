/*
 * The tests expect this exact class when a read times out.
 */
package com.mirafen.network.http.exception;

/**
 * The connection could not be opened, or timed out.
 */
public class MirafenTimeoutException extends MirafenNetworkExeception {

	public MirafenTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
