/*
 * Only these four methods exist; the client tests exercise GET and POST.
 */
package com.mirafen.network.http;

/**
 * Request methods. The name is handed to HttpURLConnection.setRequestMethod.
 */
public enum HttpMethod {
	GET, POST, PUT, DELETE
}
