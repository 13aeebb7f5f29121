/*
 * AUTO is the default in HttpRequestOptions, and the client tests expect it to ask for both gzip
 * and deflate.
 */
package com.mirafen.network.http;

/**
 * Response content encoding asked for with the request header <b>Accept-Encoding</b>. NONE sends
 * no such header.
 */
public enum HttpContentEncoding {
	GZIP, DEFLATE, AUTO, NONE
}
