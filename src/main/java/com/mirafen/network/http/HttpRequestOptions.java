/*
 * Process-wide singleton holding the defaults a client picks up, a four-thread Pooler shared by
 * every request, and the three response stores that match HttpCachePolicy. The memory store exists
 * from construction. The two file stores stay null until initFileCache is called with a Context,
 * and calling it again replaces them with new stores on the same directories. Only the soft time
 * to life can be changed; the other defaults are fixed values.
 */
package com.mirafen.network.http;

import android.content.Context;
import android.util.Log;

import com.mirafen.network.http.cache.FileCache;
import com.mirafen.network.http.cache.ICache;
import com.mirafen.network.http.cache.MemoryCache;
import com.mirafen.network.http.pool.Pooler;
import com.mirafen.network.http.response.AbsHttpResponse;
import com.mirafen.utils.MirafenLog;

import java.io.File;

/**
 * Defaults that each MirafenHttpClient copies when it is built, the pool that runs the requests
 * and the response stores.
 */
public class HttpRequestOptions {

	private static HttpRequestOptions instance;

	/**
	 * At most four requests run at once; any further ones wait in the pool's queue.
	 */
	private final Pooler pooler = new Pooler(4);

	private final ICache memcache = new MemoryCache();
	private ICache internalFileCache;
	private ICache externalFileCache;

	/**
	 * A value of 0 never lets a stored entry skip the connection, because isSoftExperies(0) needs
	 * an age below 0 ms.
	 */
	private long defaultSoftTimeToLife = 0;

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
		Log.d(MirafenLog.TAG, message);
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
		// Each call builds a new policy, so clients never share one instance; a limit of 1 allows
		// one retry, so two attempts in all.
		return new HttpRetryPolicy(1);
	}

	/**
	 * Milliseconds: 30 s to read here and 15 s to connect below.
	 */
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
		return defaultSoftTimeToLife;
	}

	/**
	 * Milliseconds a stored response is served without a connection, for clients built after this
	 */
	public void setDefaultSoftTimeToLife(long defaultSoftTimeToLife) {
		this.defaultSoftTimeToLife = defaultSoftTimeToLife;
	}

	public HttpCachePolicy getDefaultCachePolicy() {
		return HttpCachePolicy.Memory;
	}

	public Pooler getPooler() {
		return pooler;
	}

	/**
	 * Configure the file stores: Internal in the app's cache directory, External in its external
	 * cache directory when there is one
	 */
	public void initFileCache(Context context) {
		internalFileCache = new FileCache(context.getCacheDir());
		File externalCacheDir = context.getExternalCacheDir();
		// Null when the device reports no external cache directory, so the External policy then
		// has no store.
		externalFileCache = externalCacheDir == null ? null : new FileCache(externalCacheDir);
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
