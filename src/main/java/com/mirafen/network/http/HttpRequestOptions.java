package com.mirafen.network.http;

import android.util.Log;

import com.mirafen.network.http.cache.ICache;
import com.mirafen.network.http.pool.Pooler;
import com.mirafen.network.http.response.AbsHttpResponse;

/**
 * Defaults that each MirafenHttpClient copies when it is built, the pool that runs the requests
 * and the response stores.
 */
public class HttpRequestOptions {

	private static final String TAG = "MirafenHttp";

	private static HttpRequestOptions instance;

	private final Pooler pooler = new Pooler(4);

	private ICache memcache;
	private ICache internalFileCache;
	private ICache externalFileCache;

	public static synchronized HttpRequestOptions getInstance() {
		if (instance == null) {
			instance = new HttpRequestOptions();
		}
		return instance;
	}

	/**
	 * Write a debug message to the Android log
	 */
	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public String getDefaultRequestParamsEncoding() {
		return "UTF-8";
	}

	public HttpMethod getDefaultResquestMethod() {
		return HttpMethod.GET;
	}

	public AbsHttpResponse getDefaultResponseProcessor() {
		return null;
	}

	public HttpAuthenticator getDefaultAuthenticator() {
		return null;
	}

	public HttpRetryPolicy getDefaultRetryPolicy() {
		return new HttpRetryPolicy(1);
	}

	public int getDefaultReadTimeOut() {
		return 30000;
	}

	public int getDefaultConnectTimeOut() {
		return 15000;
	}

	public String getDefaultUserAgent() {
		return "MirafenHttpClient";
	}

	public String getDefaultAcceptCharset() {
		return "UTF-8";
	}

	public HttpContentEncoding getDefaultContentEncoding() {
		return HttpContentEncoding.AUTO;
	}

	public long getDefaultSoftTimeToLife() {
		return 0;
	}

	public HttpCachePolicy getDefaultCachePolicy() {
		return HttpCachePolicy.Memory;
	}

	public Pooler getPooler() {
		return pooler;
	}

	public ICache getMemcache() {
		return memcache;
	}

	public ICache getInternalFileCache() {
		return internalFileCache;
	}

	public ICache getExternalFileCache() {
		return externalFileCache;
	}
}
