/*
 * Root of the request failures handed to onError and to the retry policy.
 */
package com.mirafen.network.http.exception;

/**
 * A request failed: network, server or response processing.
 */
public class MirafenNetworkExeception extends Exception {

	public MirafenNetworkExeception(String message, Throwable cause) {
		super(message, cause);
	}
}
