/*
 * Immutable result passed to onSuccess and kept on MirafenServerException. Its public final fields
 * are set once in the constructor. fromCache true means no connection was made; a revalidated 304
 * has fromCache false.
 */
package com.mirafen.network.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Status and headers of a response.
 */
public class NetworkResponse {

	/**
	 * HTTP status code
	 */
	public final int statusCode;

	/**
	 * Response headers. Null when the response came from the cache
	 */
	public final Set<Map.Entry<String, List<String>>> headers;

	/**
	 * True when the body was served from the cache without a connection
	 */
	public final boolean fromCache;

	public NetworkResponse(int statusCode, Set<Map.Entry<String, List<String>>> headers, boolean fromCache) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.fromCache = fromCache;
	}
}
