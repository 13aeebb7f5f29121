/*
 * Runs one HTTP request over HttpURLConnection as a pooled worker and reports its progress to an
 * optional IRequestHandler through an Android Handler. The constructor takes most settings from
 * the HttpRequestOptions singleton, URL-encodes the parameter pairs once and hashes URL, method
 * and body into a cache key. start() calls onWait and pushes the request to the pooler. doWork,
 * the PoolerWorker hook, then looks up the cache, connects, configures headers, writes the body,
 * reads and caches the reply, and posts success. Timeout and network failures go through onRetry.
 * lastCacheEntry is written in doWork and read later by config and receiveDataInput, so those
 * steps must stay in that order.
 */
package com.mirafen.network.http.client;

import android.os.Handler;

import com.mirafen.network.http.HttpAuthenticator;
import com.mirafen.network.http.HttpCachePolicy;
import com.mirafen.network.http.HttpContentEncoding;
import com.mirafen.network.http.HttpMethod;
import com.mirafen.network.http.HttpRequestOptions;
import com.mirafen.network.http.HttpRetryPolicy;
import com.mirafen.network.http.IRequestHandler;
import com.mirafen.network.http.NetworkResponse;
import com.mirafen.network.http.cache.ICache;
import com.mirafen.network.http.exception.MirafenNetworkExeception;
import com.mirafen.network.http.exception.MirafenProcessResponseException;
import com.mirafen.network.http.exception.MirafenServerException;
import com.mirafen.network.http.exception.MirafenTimeoutException;
import com.mirafen.network.http.pool.PoolerWorker;
import com.mirafen.network.http.response.AbsHttpResponse;
import com.mirafen.support.Base64;
import com.mirafen.support.DeflaterInputStream;
import com.mirafen.utils.MirafenLog;
import com.mirafen.utils.Digest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;

public class MirafenHttpClient extends PoolerWorker {

	/**
	 * Request url for send to server.
	 */
	public final String url;

	/**
	 * Data for send to server.
	 */
	public final String queryString;
	
	/**
	 * Method for send data to server request
	 */
	public final HttpMethod method;

	/**
	 * Response for process data when server return data
	 */
	private AbsHttpResponse responseProcessor;

	/**
	 * Authentication for login before send data when setup connection. Can be null
	 */
	private HttpAuthenticator authenticator;


	/**
	 * Retry policy when a network exception occurs
	 */
	private HttpRetryPolicy retryPolicy;

	/**
	 * Request UI Listener
	 */
	private final IRequestHandler requestHandler;

	/**
	 * Handler
	 */
	public final Handler threadHandler;

	/**
	 * Read timeout value
	 */
	private int readTimeout;

	/**
	 * Connect timeout value
	 */
	private int connectTimeout;

	/**
	 * User Agent
	 */
	private String userAgent;

	/**
	 * Response encoding. Set request header <b>Accept-Charset</b>
	 */
	private String acceptCharset;

	/**
	 * Response content encoding. Set request header <b>Accept-Encoding</b>
	 */
	private HttpContentEncoding contentEncoding;

	/**
	 * Request params encoding
	 */
	public final String requestParamEncoding;

	/**
	 * For identify request
	 */
	private String requestUniqueName;

	/**
	 * Chooses which shared store (external file, internal file or memory) doWork reads from and
	 * receiveDataInput writes to; if the chosen store is null in HttpRequestOptions, caching is
	 * skipped.
	 */
	private HttpCachePolicy cachePolicy;
	/**
	 * Entry found for requestUniqueName on the current attempt, or null. It supplies conditional
	 * headers in config and the body used when the server answers 304.
	 */
	private ICache.Entry lastCacheEntry;
	
	// Custon header for custon request
	private List<NameValuePair> custonHeader;

	// Times retry times
	private int timesRetry = 0;
	
	/**
	 * Set with System.nanoTime() in onWorkerStarted and again at each doWork attempt, so a retry
	 * restarts the clock.
	 */
	private long startTime;
	/**
	 * Elapsed nanoseconds from startTime to a network response; stays -1 when the result came
	 * straight from a fresh cache entry or no response was processed.
	 */
	private long totalTimeExecute = -1;
	
	/**
	 * Passed to the cache entry's isSoftExperies; when that returns true, the stored data is used
	 * without any network call.
	 */
	private long softTimeToLife;
	
	/**
	 * Opaque caller value; the client never reads it.
	 */
	private Object tag;

	/**
	 * Uses no parameters and takes both the default parameter encoding and the default method from
	 * HttpRequestOptions.
	 */
	public MirafenHttpClient(String url, IRequestHandler requestHandler) {
		this(url, null, HttpRequestOptions.getInstance().getDefaultRequestParamsEncoding(),
		        HttpRequestOptions.getInstance().getDefaultResquestMethod(), requestHandler);
    }

	/**
	 * Uses no parameters with an explicit method; the encoding comes from HttpRequestOptions.
	 */
	public MirafenHttpClient(String url, HttpMethod method, IRequestHandler requestHandler) {
		this(url, null, HttpRequestOptions.getInstance().getDefaultRequestParamsEncoding(),
				method, requestHandler);
	}

	/**
	 * Uses the default parameter encoding, so getQuery encodes the pairs with that charset.
	 */
	public MirafenHttpClient(String url, List<NameValuePair> querys, HttpMethod method, IRequestHandler requestHandler) {
		this(url, querys, HttpRequestOptions.getInstance().getDefaultRequestParamsEncoding(),
				method, requestHandler);
	}

	/**
	 * Passes a null Handler, so the full constructor creates one bound to the calling thread.
	 */
	public MirafenHttpClient(String url, List<NameValuePair> querys, String requestParamEncoding,
			HttpMethod method, IRequestHandler requestHandler) {
		this(url, querys, requestParamEncoding,
				method, requestHandler, null);
	}

	/**
	 * Customer for manager UI progress. Include on start, on success, on error
	 * 
	 * @param requestUrl
	 *            Url of request
	 * @param queries
	 *            Data for send to server
	 * @param requestParamEncoding
	 *            Parameter encoding. Cannot be null
	 * @param method
	 *            Request method. Cannot be null
	 * @param requestHandler
	 *            UI Listener. Can be null
	 */
	public MirafenHttpClient(String requestUrl, List<NameValuePair> queries,
	        String requestParamEncoding, HttpMethod method, IRequestHandler requestHandler, Handler threadHandler) {

		// Checked first because getQuery below passes this charset to URLEncoder.
		if (requestParamEncoding == null) {
			throw new RuntimeException(
			        "Request params encoding can not be null");
		}

		if (method == null) {
			throw new RuntimeException("Request method  cannot be null");
		}

		// url, method and queryString must be set before generateRequestUnique runs, because the
		// key is built from all three.
		this.url = requestUrl;
		this.requestParamEncoding = requestParamEncoding;
		this.method = method;
		this.queryString = getQuery(queries);
		this.requestUniqueName = generateRequestUnique();

		// Every tunable below is copied from the singleton once. Later changes to the defaults do
		// not reach an existing request, but the setters do until the worker reads them.
		responseProcessor = HttpRequestOptions.getInstance()
		        .getDefaultResponseProcessor();
		authenticator = HttpRequestOptions.getInstance()
		        .getDefaultAuthenticator();
		retryPolicy = HttpRequestOptions.getInstance()
		        .getDefaultRetryPolicy();

		readTimeout = HttpRequestOptions.getInstance()
		        .getDefaultReadTimeOut();
		connectTimeout = HttpRequestOptions.getInstance()
		        .getDefaultConnectTimeOut();

		userAgent = HttpRequestOptions.getInstance()
		        .getDefaultUserAgent();

		acceptCharset = HttpRequestOptions.getInstance()
		        .getDefaultAcceptCharset();

		contentEncoding = HttpRequestOptions
		        .getInstance().getDefaultContentEncoding();
		
		softTimeToLife = HttpRequestOptions.getInstance().getDefaultSoftTimeToLife();
				
		this.requestHandler = requestHandler;
		cachePolicy = HttpRequestOptions.getInstance().getDefaultCachePolicy();

		custonHeader = new ArrayList<NameValuePair>();

		// Create handler
		if(threadHandler == null){
			// The no-argument Handler binds to the current thread's Looper and throws on a thread
			// that has none. Without an explicit handler, the object must be built on a Looper
			// thread such as the UI thread.
			try {
				this.threadHandler = new Handler();
			} catch (RuntimeException e) {
				throw new RuntimeException(getClass().getSimpleName()
						+ " must be create in UIThread. Because in here create ", e);
			}
		}else{
			this.threadHandler = threadHandler;
		}
		
    	HttpRequestOptions.debug("Create instance of request:" + toString());
	}

	/**
	 * Alias for start().
	 */
	public void sendRequest() {
		start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirafen.network.http.pool.PoolerWorker#start()
	 * Push current request to pooler before start execute
	 */
	@Override
	public void start() {
		// Only queues the request; no network work happens on the caller's thread.
		HttpRequestOptions.debug("On start request. Push to queue request: " + toString());
		// onWait runs on the caller's thread before the request is queued.
		if (requestHandler != null) {
			requestHandler.onWait(this);
		}
		// The same instance is pushed each time start is called.
		HttpRequestOptions.getInstance().getPooler().push(this);
	}

	/**
	 * @see com.mirafen.network.http.pool.PoolerWorker#doWork()
	 * Main logic for execute network request
	 */
	@Override
	protected void doWork() {
		// Kept outside the try so the finally block can disconnect whatever was opened, including
		// on failure.
		HttpURLConnection connection = null;
		try {
			// Reset on every attempt, including the recursive call from onRetry.
			startTime = System.nanoTime();
			HttpRequestOptions.debug("Start work. Load last cache entry for request");
			/****** Load cache *********/
			if(getResponse() == null || !getResponse().isAcceptCache()) lastCacheEntry = null;
			else{
				// Lookup runs only when a response processor exists and accepts cache; the policy
				// and a non-null store together pick the source.
				if(getCachePolicy() == HttpCachePolicy.External
		        	&& HttpRequestOptions.getInstance().getExternalFileCache() != null 
					){
					lastCacheEntry = HttpRequestOptions.getInstance().getExternalFileCache().get(requestUniqueName);
				}else if(getCachePolicy() == HttpCachePolicy.Internal
		        	&& HttpRequestOptions.getInstance().getInternalFileCache() != null 
					){
					lastCacheEntry = HttpRequestOptions.getInstance().getInternalFileCache().get(requestUniqueName);
				}else if (getCachePolicy() == HttpCachePolicy.Memory 
					&& HttpRequestOptions.getInstance().getMemcache() != null
					){
					lastCacheEntry = HttpRequestOptions.getInstance().getMemcache().get(requestUniqueName);
				}else{
					lastCacheEntry = null;
				}
			}
			if(lastCacheEntry != null) {
				// A fresh enough entry is returned as if the server had sent 304, with null
				// headers and the third flag set to true; no connection is opened.
				if(lastCacheEntry.isSoftExperies(softTimeToLife)){
					// Return cache entry immediately
					getResponse().processBytes(lastCacheEntry.data);
					onWorkerSuccess(new NetworkResponse(HttpURLConnection.HTTP_NOT_MODIFIED, null, true));
					return;
				}
			}
			/****** /Load cache *********/
			
			HttpRequestOptions.debug("Open connection to server");
			// connect, config and sendDataOuput must run in this order: the method and headers
			// have to be set before the body stream is opened.
			connection = connect();
			
			HttpRequestOptions.debug("Conection  configurating");
			connection = config(connection);
			
			HttpRequestOptions.debug("Send data output to server");
			sendDataOuput(connection);

			// Without a handler or a response processor the reply is never read; connect also sets
			// doInput to false when the handler is null.
			if (requestHandler != null && getResponse() != null) {
				/*
				 * Separate work theard and call handler methods when receive
				 * data input from server
				 */
				NetworkResponse networkResponse = receiveDataInput(connection);
				// A null result means the server gave no readable stream, so no success callback
				// is posted.
				if(networkResponse != null){
					totalTimeExecute = System.nanoTime() - startTime;
					onWorkerSuccess(networkResponse);
				}
			}
			HttpRequestOptions.debug("Request done...");
		}catch (MirafenTimeoutException exception){
			// MirafenTimeoutException is handed to onRetry as a MirafenNetworkExeception, so it is
			// a subtype and must keep its catch clause before the broader one.
			onRetry(exception);
		}catch (MirafenNetworkExeception exception) {
			onRetry(exception);
		}finally {
			// Runs after a retry too. Because onRetry calls doWork recursively, the inner attempt
			// disconnects its own connection first, and then this outer one does.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Open connection to server with the configured timeouts
	 * 
	 * @return
	 * @throws MirafenTimeoutException when time out exception
	 */
	private HttpURLConnection connect() throws MirafenTimeoutException{
		try {
			// openConnection does not contact the server yet; the socket is opened later, when the
			// output or response is first requested.
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
			        .openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);

			// Input is read only when someone listens for the result.
			connection.setDoInput(requestHandler != null);

			return connection;
		} catch (MalformedURLException e) {
			// Every failure here, including a malformed URL, is wrapped as a
			// MirafenTimeoutException, so it is retried in doWork like a timeout.
			throw new MirafenTimeoutException("Request url is malformed"
			        + e.getMessage(), e);
		} catch (SocketTimeoutException e) {
			throw new MirafenTimeoutException("Time out connect to server: "
			        + connectTimeout, e);
		} catch (IOException e) {
			throw new MirafenTimeoutException("Request url is malformed"
			        + e.getMessage(), e);
		}
	}
		
	/**
	 * Config http connection. User agent, accept encoding
	 * 
	 * @param connection
	 * @return
	 * @throws MirafenNetworkExeception when the authentication is not Basic
	 */
	private HttpURLConnection config(HttpURLConnection connection) throws MirafenNetworkExeception{
		try {
			// Sent with whatever getAcceptCharset returns, including the singleton default.
			connection
			        .setRequestProperty("Accept-Charset", getAcceptCharset());

			// A null or empty user agent leaves the header out.
			if (userAgent != null && userAgent.length() != 0) {
				connection
				        .addRequestProperty("User-Agent", getUserAgent());
			}
			
			// AUTO asks for both codings; any other value sends no Accept-Encoding header.
			// receiveDataInput decodes by the reply's Content-Encoding, not by this setting.
			if (getContentEncoding() == HttpContentEncoding.GZIP) {
				connection.setRequestProperty("accept-encoding", "gzip");
			} else if (getContentEncoding() == HttpContentEncoding.DEFLATE) {
				connection.setRequestProperty("accept-encoding", "deflate");
			} else if (getContentEncoding() == HttpContentEncoding.AUTO) {
				connection.setRequestProperty("accept-encoding",
				        "gzip, deflate");
			}
			
			if (authenticator != null) {
				if (authenticator.authType() == HttpAuthenticator.AuthenType.BASIC) {
					// For username "u" and password "p", this Base64-encodes the string "u:p" and
					// sends "Basic " followed by the result.
					connection.addRequestProperty("Authorization",
					        "Basic "
					                + Base64.encode(getAuthenticator()
					                        .authUsername()
					                        + ":"
					                        + getAuthenticator()
					                                .authPassword()));
				} else {
					// Any auth type other than BASIC stops the attempt; doWork catches this as a
					// network error and sends it to onRetry.
					throw new MirafenNetworkExeception(
					        "Digest authen dication is not support in this version.See you again is next version :D", null);
				}
			}
			
			// HttpURLConnection throws ProtocolException for an unknown method name; that is
			// caught below and only logged, and the connection keeps its default method.
			connection.setRequestMethod(method.toString());
			
			// Addition header
			if(lastCacheEntry != null){
				if(lastCacheEntry.etag != null)
					connection.addRequestProperty("If-None-Match", lastCacheEntry.etag);
				if(lastCacheEntry.lastModified != null)
					connection.addRequestProperty("If-Modified-Since", lastCacheEntry.lastModified);
			}
			
			// Custom headers go last with addRequestProperty, so a name already set above gets an
			// extra value rather than being replaced.
			if(!custonHeader.isEmpty()){
				for(NameValuePair nvp : custonHeader){
					connection.addRequestProperty(nvp.getName(), nvp.getValue());
				}
			}
		} catch (ProtocolException e) {
			MirafenLog.whatTheFuck("Protocol Exception: " + e.getMessage(), e);
		}
		return connection;
	}
	
	/**
	 * Send data request to server if have
	 * 
	 * @param connection
	 * @throws MirafenNetworkExeception
	 */
	private void sendDataOuput(HttpURLConnection connection) throws MirafenNetworkExeception
	{
		// A body is written only for non-GET methods with a non-empty encoded query; GET sends the
		// pairs nowhere in this method.
		if (method != HttpMethod.GET && queryString != null && queryString.length() != 0) {
			try {
				connection.setDoOutput(true);
				// The length is in bytes. Because queryString is already URL-encoded,
				// "q=a+b&page=2" is 12 characters and 12 bytes.
				connection.setFixedLengthStreamingMode(queryString.getBytes().length);
				
				// The same bytes are written as were measured; a different count would make the
				// fixed-length stream fail.
				OutputStream outputStream = connection.getOutputStream();

				HttpRequestOptions.debug("Data to send to server: " + queryString);
				outputStream.write(queryString.getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				throw new MirafenNetworkExeception(
				        "Error when send data to server: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Receive and process data from server. If custom handler is not null, call
	 * it method
	 * 
	 * @param connection
	 * @return Network response
	 * @throws MirafenNetworkExeception
	 */
	private NetworkResponse receiveDataInput(HttpURLConnection connection)
	        throws MirafenNetworkExeception {
		try {
			// This call sends the request if it has not gone out yet and blocks until the status
			// line arrives or the read timeout expires.
			int responseCode = connection.getResponseCode();
			Set<Map.Entry<String, List<String>>> headers = connection.getHeaderFields().entrySet();

			NetworkResponse networkResponse = new NetworkResponse(responseCode, headers, false);
			// Status 500 and above ends the attempt with a MirafenServerException that carries the
			// status and headers.
			if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
				throw new MirafenServerException("Code 5xx server error", networkResponse);
			} else {
				InputStream responseStream = null;
				// Codes below 400 read the normal stream. 400 to 499 read getErrorStream, so
				// client-error bodies are still passed to the processor.
				if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					// Get cache here
					if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
						// A 304 reuses the cached bytes from this attempt's lookup and skips
						// decoding and re-caching.
						this.getResponse().processBytes(lastCacheEntry.data);
						totalTimeExecute = System.nanoTime() - startTime;
						return networkResponse;
					} else if(responseCode == HttpURLConnection.HTTP_NO_CONTENT){
						// No content
						HttpRequestOptions.debug("204 - No content. Skip load response content");
						// 204 returns before any processing, so the response processor gets no
						// bytes.
						return networkResponse;
					} else {
						responseStream = connection.getInputStream();
					}
				} else {
					responseStream = connection.getErrorStream();
				}

				// getErrorStream can return null when the server sent no body; null tells doWork
				// not to post success.
				if (responseStream == null) {
					return null;
				}

				// The wrapper is chosen from the reply's Content-Encoding header; any other value
				// is read as-is.
				if ("gzip".equals(connection.getContentEncoding())) {
					responseStream = new GZIPInputStream(responseStream);
				} else if ("deflate".equals(connection.getContentEncoding())) {
					responseStream = new DeflaterInputStream(responseStream);
				}
				
				// getContentLength returns -1 when the length is unknown, and that value is passed
				// on unchanged. The returned bytes are what gets cached.
				byte[] data = getResponse().process(responseStream, connection.getContentLength());
				
				/********* Put to cache ***********/
				if(getResponse().isAcceptCache()){
					// Check if external cache
					if(getCachePolicy() == HttpCachePolicy.External
					   && HttpRequestOptions.getInstance().getExternalFileCache() != null 
					   ){
						// Each branch builds the same entry: the validators from the reply, the
						// processed bytes, and the current wall-clock time in softTtl for later
						// freshness checks. This also runs for 4xx bodies read from the error
						// stream.
						ICache.Entry entry = new ICache.Entry();
						entry.etag = connection.getHeaderField("Etag");
						entry.lastModified = connection.getHeaderField("Last-Modified");
						entry.data = data;
						entry.softTtl = System.currentTimeMillis();
						
						HttpRequestOptions.getInstance().getExternalFileCache().put(requestUniqueName, entry);
					}else if(getCachePolicy() == HttpCachePolicy.Internal
					   && HttpRequestOptions.getInstance().getInternalFileCache() != null 
					   ){
						ICache.Entry entry = new ICache.Entry();
						entry.etag = connection.getHeaderField("Etag");
						entry.lastModified = connection.getHeaderField("Last-Modified");
						entry.data = data;
						entry.softTtl = System.currentTimeMillis();
						
						HttpRequestOptions.getInstance().getInternalFileCache().put(requestUniqueName, entry);
					}else if(getCachePolicy() == HttpCachePolicy.Memory 
					   && HttpRequestOptions.getInstance().getMemcache() != null
					   ){
						ICache.Entry entry = new ICache.Entry();
						entry.etag = connection.getHeaderField("Etag");
						entry.lastModified = connection.getHeaderField("Last-Modified");
						entry.data = data;
						entry.softTtl = System.currentTimeMillis();
						
						HttpRequestOptions.getInstance().getMemcache().put(requestUniqueName, entry);
					}
				}
				/********* /Put to cache ***********/
				
				return networkResponse;
			}
		} catch (SocketTimeoutException e) {
			// A read stall here becomes a MirafenTimeoutException, which doWork hands to onRetry.
			throw new MirafenTimeoutException("Connect timeout Connection timeout: " + connectTimeout + " Read timeout: " + readTimeout, e);
		} catch (IOException e) {
			throw new MirafenNetworkExeception(e.getMessage(), e);
		} catch (MirafenProcessResponseException e) {
			// Rethrown unchanged, so processing failures propagate past doWork's catch clauses
			// instead of being retried.
			throw e;
		}
	}
	
	/**
	 * Create request unique for identify cache key
	 */
	private String generateRequestUnique(){
		StringBuilder sb = new StringBuilder(url);
		sb.append(method.toString());
		sb.append(queryString);
		return Digest.MD5(sb.toString());
	}
		
	/**
	 * Override method here. We call onWorkerStarted when we start request
	 * 
	 * @see com.mirafen.network.http.pool.PoolerWorker#onWorkerStarted()
	 */
	@Override
	protected void onWorkerStarted() {
		// Also set here so the time counts from the worker's start; doWork overwrites it.
		startTime = System.nanoTime();
		if (requestHandler != null) {
			// Every callback is posted to threadHandler, so listeners run on that handler's
			// thread, not on the worker.
			threadHandler.post(new Runnable() {
				
				@Override
				public void run() {
					requestHandler.onStarted(MirafenHttpClient.this);
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirafen.network.http.pool.PoolerWorker#onWorkedFinished()
	 */
	@Override
	protected void onWorkedFinished() {
		if (requestHandler != null) {
			threadHandler.post(new Runnable() {
				
				@Override
				public void run() {
					requestHandler.onFinished(MirafenHttpClient.this);
					
				}
			});
		}
	}

	/**
	 * Call when worker is success without exception. This is separation worker
	 * thread call onSuccess method
	 * 
	 * @param networkResponse
	 */
	private void onWorkerSuccess(final NetworkResponse networkResponse) {
		HttpRequestOptions.debug("Notify on success");
		// The response is captured as final for the posted Runnable; the processor has already
		// consumed the data before this runs.
		if (requestHandler != null) {
			threadHandler.post(new Runnable() {
				@Override
				public void run() {
					requestHandler.onSuccess(MirafenHttpClient.this, networkResponse);
				}
			});
		}
	}

	/**
	 * Raise error from server or network. Notify error for UI
	 * @param exception
	 */
	private void onWorkerError(final MirafenNetworkExeception exception) {
		// Reached only from onRetry once the policy declines another attempt.
		HttpRequestOptions.debug("Notify on error");
		if (requestHandler != null) {
			threadHandler.post(new Runnable() {
				@Override
				public void run() {
					requestHandler.onError(MirafenHttpClient.this, exception);
				}
			});
		}
	}

	/**
	 * Retry request when occour exception.
	 * Check count retry and policy of request
	 * 
	 * @param exception
	 */
	private void onRetry(MirafenNetworkExeception exception) {
		// The counter is never reset, so the policy sees the total attempts of this instance, such
		// as 1 after the first failure and 2 after the second.
		timesRetry++;
		// A true result retries synchronously by calling doWork again on the same worker thread.
		if (getRetryPolicy().onInterceptRetry(timesRetry, exception)) {
			doWork();
		} else {
			onWorkerError(exception);
		}
	}

	/**
	 * Create raw content send to server. Receive string in default request
	 * encode
	 * 
	 * @param query
	 * @return
	 */
	private String getQuery(List<NameValuePair> query) {
		// Returns null for a null or empty list, so sendDataOuput writes no body and the cache key
		// contains "null".
		try {
			if (query == null || query.isEmpty()) {
				return null;
			}
			StringBuilder rawData = new StringBuilder();

			boolean firstPair = true;
			for (NameValuePair nvp : query) {
				if (firstPair) {
					firstPair = false;
				} else {
					rawData.append("&");
				}
				// Names and values are encoded with requestParamEncoding. With UTF-8, ("q","a b")
				// and ("page","2") give "q=a+b&page=2", since URLEncoder turns spaces into '+'.
				rawData.append(URLEncoder.encode(nvp.getName(),
				        requestParamEncoding));
				rawData.append("=");
				rawData.append(URLEncoder.encode(nvp.getValue(),
				        requestParamEncoding));
			}

			return rawData.toString();
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name fails at construction, before any queueing.
			throw new RuntimeException("Unsupported encoding: "
			        + requestParamEncoding, e);
		}
	}

	@Override
	public String toString() {
		// Gives a form like [ URL='u' - Method='GET' + Data='null' ], used by the debug and
		// verbose logs.
		return new StringBuilder("[ ")
        		.append("URL=")
        		.append('\'')
        		.append(url)
        		.append('\'')
        		.append(" - ")
        		.append("Method=")
        		.append('\'')
				.append(method.toString())
				.append('\'')
        		.append(" + ")
				.append("Data=")
				.append('\'')
				.append(queryString)
				.append('\'')
        		.append(" ]")
        		.toString();
	}

	/*
	 * Write dump request information to console
	 */
	public void dumpToLog() {
		// Writes the same text as toString to the verbose log.
		MirafenLog.verbose(toString());
	}
	/**
	 * Getters and setters
	 */
	public AbsHttpResponse getResponse() {
		// doWork and receiveDataInput call this repeatedly, so a processor replaced mid-request is
		// used from that point on.
		return responseProcessor;
	}

	public void setResponse(AbsHttpResponse responseProcessor) {
		this.responseProcessor = responseProcessor;
	}

	public HttpAuthenticator getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(HttpAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	public HttpRetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public void setRetryPolicy(HttpRetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getAcceptCharset() {
		return acceptCharset;
	}

	public void setAcceptCharset(String acceptCharset) {
		this.acceptCharset = acceptCharset;
	}

	public HttpContentEncoding getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(HttpContentEncoding contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	/**
	 * Headers are appended in call order and sent after the standard ones; duplicate names are all
	 * sent.
	 */
	public void addRequestHeader(NameValuePair nvp) {
		custonHeader.add(nvp);
	}

	/**
	 * Nanoseconds, or -1 until a network response has been handled.
	 */
	public long getTimeExecute() {
		return totalTimeExecute;
	}

	public HttpCachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(HttpCachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}

}
