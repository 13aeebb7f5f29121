/*
 * Three store choices. HttpRequestOptions defaults to Memory and holds one store of each kind.
 */
package com.mirafen.network.http;

/**
 * The store that keeps a response for the next same request.
 */
public enum HttpCachePolicy {
	External, Internal, Memory
}
