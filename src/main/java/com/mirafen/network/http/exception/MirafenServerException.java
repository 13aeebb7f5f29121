/*
 * Carries the failed response's status and headers. It has no cause, so the status is the only
 * detail.
 */
package com.mirafen.network.http.exception;

import com.mirafen.network.http.NetworkResponse;

/**
 * The server answered with a 5xx status.
 */
public class MirafenServerException extends MirafenNetworkExeception {

	/**
	 * Status and headers of the failed response
	 */
	public final NetworkResponse networkResponse;

	public MirafenServerException(String message, NetworkResponse networkResponse) {
		super(message, null);
		this.networkResponse = networkResponse;
	}
}
