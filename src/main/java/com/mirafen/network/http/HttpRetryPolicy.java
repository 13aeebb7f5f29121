/*
 * The default rule counts failures against a fixed ceiling and ignores the exception.
 */
package com.mirafen.network.http;

import com.mirafen.network.http.exception.MirafenNetworkExeception;

/**
 * Decides whether a failed request is sent again. Subclass it for another rule.
 */
public class HttpRetryPolicy {

	private final int maxRetries;

	public HttpRetryPolicy(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * @param timesRetry
	 *            Failures of the request so far, this one included
	 * @return true to send the request again
	 */
	public boolean onInterceptRetry(int timesRetry, MirafenNetworkExeception e) {
		// With maxRetries 1, failure 1 gives 1 <= 1 and the request is retried; failure 2 gives
		// false, so there are two attempts.
		return timesRetry <= maxRetries;
	}
}
