/*
 * Sends real requests through MirafenHttpClient to an HttpServer on a free loopback port, then
 * checks what the server received and what the listener saw. serve installs a handler per path
 * that records each request into requests. Listener keeps the callback order. send calls
 * sendRequest on the test's main thread and then pumps the Robolectric main looper until
 * onFinished, because every callback after onWait is expected to arrive through that looper. Some
 * tests change the HttpRequestOptions singleton, so the soft time to life is restored in a finally
 * block.
 */
package com.mirafen.network.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mirafen.network.http.HttpAuthenticator;
import com.mirafen.network.http.HttpCachePolicy;
import com.mirafen.network.http.HttpMethod;
import com.mirafen.network.http.HttpRequestOptions;
import com.mirafen.network.http.HttpRetryPolicy;
import com.mirafen.network.http.IRequestHandler;
import com.mirafen.network.http.NetworkResponse;
import com.mirafen.network.http.exception.MirafenNetworkExeception;
import com.mirafen.network.http.exception.MirafenProcessResponseException;
import com.mirafen.network.http.exception.MirafenServerException;
import com.mirafen.network.http.exception.MirafenTimeoutException;
import com.mirafen.network.http.response.AbsHttpResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests sent to a server on 127.0.0.1, as an app sends them from its UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MirafenHttpClientTest {

	private HttpServer server;
	/** Each request the server got: method, headers and body. */
	final List<Object[]> requests = Collections.synchronizedList(new ArrayList<Object[]>());

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so the delayed 599 handler does not
		// hold up other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Answers path with status, body and header pairs, or 304 with no body to a request with
	 * If-None-Match, and records each request. Status 599 answers only after 2 s.
	 */
	void serve(String path, final int status, final byte[] body, final String... headers) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream sent = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// The whole request body is read before answering, so the form tests can compare
				// the exact bytes that were sent.
				for (int n; (n = exchange.getRequestBody().read(buffer)) != -1;) {
					sent.write(buffer, 0, n);
				}
				// Each record holds the method at index 0, the request Headers at index 1 and the
				// body as ASCII at index 2; lastRequest and lastEtagSent read these indexes.
				requests.add(new Object[] { exchange.getRequestMethod(), exchange.getRequestHeaders(),
						new String(sent.toByteArray(), StandardCharsets.US_ASCII) });
				for (int i = 0; i < headers.length; i += 2) {
					exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
				}
				// Any request carrying If-None-Match gets 304 whatever status was configured, so a
				// revalidation can be told from a plain fetch by the status the listener reports.
				int code = exchange.getRequestHeaders().containsKey("If-None-Match") ? 304 : status;
				// The 2 s delay before any header is sent is longer than the 300 ms read timeout
				// used in the timeout test.
				if (status == 599) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						return;
					}
				}
				// A length of -1 tells HttpServer there is no body, which is the case for a 304 or
				// a null body; otherwise the exact length is announced.
				exchange.sendResponseHeaders(code, body == null || code == 304 ? -1 : body.length);
				if (body != null && code != 304) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
	}

	static class Listener implements IRequestHandler {
		final List<String> events = new ArrayList<String>();
		NetworkResponse response;
		MirafenNetworkExeception error;
		boolean offMainThread;

		void record(String event) {
			// The OR-assignment keeps the flag set once any callback has run off the main looper,
			// even if later ones run on it.
			offMainThread |= Looper.myLooper() != Looper.getMainLooper();
			events.add(event);
		}

		public void onWait(MirafenHttpClient client) {
			record("wait");
		}

		public void onStarted(MirafenHttpClient client) {
			record("started");
		}

		public void onSuccess(MirafenHttpClient client, NetworkResponse response) {
			this.response = response;
			record("success " + response.statusCode);
		}

		public void onError(MirafenHttpClient client, MirafenNetworkExeception exception) {
			error = exception;
			record("error");
		}

		public void onFinished(MirafenHttpClient client) {
			record("finished");
		}
	}

	static class Text extends AbsHttpResponse {
		/**
		 * Volatile because processBytes runs on a pool thread while the test thread reads the
		 * text.
		 */
		volatile String text;
		int calls;
		/**
		 * Returned by isAcceptCache. The cache tests expect nothing to be stored, and no validator
		 * to be sent, while it is false.
		 */
		boolean acceptCache;

		Text() {
		}

		Text(boolean acceptCache) {
			this.acceptCache = acceptCache;
		}

		@Override
		public boolean isAcceptCache() {
			return acceptCache;
		}

		@Override
		public void processBytes(byte[] data) throws MirafenProcessResponseException {
			calls++;
			text = new String(data, StandardCharsets.UTF_8);
		}
	}

	/** Sends the request and runs the UI thread's messages until onFinished. */
	static Listener send(MirafenHttpClient client, Listener listener) throws InterruptedException {
		client.sendRequest();
		// Right after sendRequest only onWait has run, on this thread. The rest are queued on the
		// main looper, which the paused Robolectric looper has not yet run.
		assertEquals(Arrays.asList("wait"), listener.events);
		long deadline = System.currentTimeMillis() + 10000;
		while (!listener.events.contains("finished")) {
			if (System.currentTimeMillis() > deadline) {
				fail("no onFinished: " + listener.events);
			}
			Thread.sleep(10);
			// Runs the messages posted to the main looper; without this, onStarted and the later
			// callbacks would never arrive and the loop would hit the 10 s deadline.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("callbacks off the UI thread", listener.offMainThread);
		return listener;
	}

	static Listener get(String url, Text body) throws InterruptedException {
		return get(url, body, HttpCachePolicy.Memory);
	}

	static Listener get(String url, Text body, HttpCachePolicy policy) throws InterruptedException {
		Listener listener = new Listener();
		MirafenHttpClient client = new MirafenHttpClient(url, listener);
		client.setResponse(body);
		client.setCachePolicy(policy);
		return send(client, listener);
	}

	/** The validator that the last request sent, or null. */
	String lastEtagSent() {
		// Null means the last request went out without a stored validator.
		return ((Headers) lastRequest()[1]).getFirst("If-None-Match");
	}

	Object[] lastRequest() {
		return requests.get(requests.size() - 1);
	}

	@Test
	public void requestAndResponse() throws Exception {
		serve("/ok", 200, "hello".getBytes(), "X-Answer", "42");
		serve("/empty", 204, null);
		Text body = new Text();

		Listener listener = get(url("/ok"), body);
		assertEquals(Arrays.asList("wait", "started", "success 200", "finished"), listener.events);
		assertEquals("hello", body.text);
		// HttpServer's Headers class stores names with the first letter upper case and the rest
		// lower case, so X-Answer arrives as X-answer.
		assertTrue(listener.response.headers.toString().contains("X-answer=[42]"));

		Text none = new Text();
		assertEquals(Arrays.asList("wait", "started", "success 204", "finished"), get(url("/empty"), none).events);
		// A 204 with no body still reports success, but processBytes is never called.
		assertEquals(0, none.calls);

		final Exception[] made = new Exception[1];
		// A plain thread rather than the main one; the constructor is expected to throw with the
		// quoted message.
		Thread worker = new Thread() {
			public void run() {
				try {
					new MirafenHttpClient(url("/ok"), new Listener());
				} catch (RuntimeException e) {
					made[0] = e;
				}
			}
		};
		worker.start();
		worker.join();
		assertTrue(made[0].getMessage().contains("must be create in UIThread"));
	}

	@Test
	public void formDataGoesAsBodyInParameterEncoding() throws Exception {
		serve("/form", 200, "ok".getBytes());
		List<NameValuePair> params = Arrays.<NameValuePair> asList(new BasicNameValuePair("q", "a b"),
				new BasicNameValuePair("name", "\u00e9"));

		Listener listener = new Listener();
		// With ISO-8859-1 the é becomes the single byte %E9 and the space becomes +, which gives
		// q=a+b&name=%E9.
		MirafenHttpClient post = new MirafenHttpClient(url("/form"), params, "ISO-8859-1", HttpMethod.POST, listener);
		post.setResponse(new Text());
		send(post, listener);
		assertEquals("POST", lastRequest()[0]);
		assertEquals("q=a+b&name=%E9", lastRequest()[2]);

		// A null listener still sends the request. With no onFinished to wait for, the test polls
		// the request count instead.
		new MirafenHttpClient(url("/form"), params, "ISO-8859-1", HttpMethod.POST, null).sendRequest();
		long deadline = System.currentTimeMillis() + 10000;
		while (requests.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals("q=a+b&name=%E9", lastRequest()[2]);

		listener = new Listener();
		MirafenHttpClient get = new MirafenHttpClient(url("/form"), params, HttpMethod.GET, listener);
		get.setResponse(new Text());
		send(get, listener);
		assertEquals("GET", lastRequest()[0]);
		// The GET sends an empty body, so the parameters never travel as form data.
		assertEquals("", lastRequest()[2]);
		assertEquals(3, requests.size());
	}

	@Test
	public void requestHeadersAndAuthentication() throws Exception {
		serve("/headers", 200, "ok".getBytes());
		Listener listener = new Listener();
		MirafenHttpClient client = new MirafenHttpClient(url("/headers"), listener);
		client.setResponse(new Text());
		client.setUserAgent("agent/1");
		client.addRequestHeader(new BasicNameValuePair("X-Token", "t1"));
		client.setAuthenticator(new HttpAuthenticator(HttpAuthenticator.AuthenType.BASIC, "user", "pass"));
		send(client, listener);
		Headers headers = (Headers) lastRequest()[1];
		assertEquals("UTF-8", headers.getFirst("Accept-Charset"));
		assertEquals("agent/1", headers.getFirst("User-Agent"));
		// The default AUTO encoding is expected to ask for both gzip and deflate.
		assertEquals("gzip, deflate", headers.getFirst("Accept-Encoding"));
		assertEquals("t1", headers.getFirst("X-Token"));
		// The Basic credentials from the authenticator are expected as one Authorization header
		// with the Basic prefix.
		assertEquals("Basic dXNlcjpwYXNz", headers.getFirst("Authorization"));

		listener = new Listener();
		client = new MirafenHttpClient(url("/headers"), listener);
		client.setResponse(new Text());
		client.setAuthenticator(new HttpAuthenticator(HttpAuthenticator.AuthenType.DIGEST, "user", "pass"));
		// DIGEST ends in onError without reaching the server, so the count stays at the one
		// request made by the first client.
		assertEquals(Arrays.asList("wait", "started", "error", "finished"), send(client, listener).events);
		assertEquals(1, requests.size());
	}

	@Test
	public void compressedBodiesAreDecoded() throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		// The server sends pre-compressed bytes with a matching Content-Encoding, and the client
		// must decode them before processBytes.
		OutputStream out = new GZIPOutputStream(gzip);
		out.write("zipped".getBytes());
		out.close();
		ByteArrayOutputStream deflate = new ByteArrayOutputStream();
		out = new DeflaterOutputStream(deflate);
		out.write("deflated".getBytes());
		out.close();
		serve("/gzip", 200, gzip.toByteArray(), "Content-Encoding", "gzip");
		serve("/deflate", 200, deflate.toByteArray(), "Content-Encoding", "deflate");

		Text body = new Text();
		get(url("/gzip"), body);
		assertEquals("zipped", body.text);
		get(url("/deflate"), body);
		assertEquals("deflated", body.text);
	}

	@Test
	public void serverErrorsAreRetriedAndClientErrorsProcessed() throws Exception {
		serve("/fail", 503, "down".getBytes());
		serve("/missing", 404, "nope".getBytes());

		Listener listener = new Listener();
		MirafenHttpClient client = new MirafenHttpClient(url("/fail"), listener);
		client.setResponse(new Text());
		// With maxRetries 1, the first failure gives timesRetry 1 <= 1 and a retry; the second
		// gives 2 > 1 and stops, so the server sees exactly two requests.
		client.setRetryPolicy(new HttpRetryPolicy(1));
		send(client, listener);
		assertEquals(Arrays.asList("wait", "started", "error", "finished"), listener.events);
		assertEquals(503, ((MirafenServerException) listener.error).networkResponse.statusCode);
		assertEquals(2, requests.size());

		Text body = new Text();
		// A 404 is not an error: it reaches onSuccess and its body is processed.
		assertEquals("success 404", get(url("/missing"), body).events.get(2));
		assertEquals("nope", body.text);
	}

	@Test
	public void failedConnectionsTimeoutsAndProcessorsEndInError() throws Exception {
		// Binding a socket and then closing it frees a port nobody listens on, so the connection
		// is refused.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		serve("/slow", 599, "late".getBytes());
		serve("/ok", 200, "ok".getBytes());

		Listener listener = new Listener();
		MirafenHttpClient client = new MirafenHttpClient(closed, listener);
		client.setResponse(new Text());
		// With maxRetries 0 the first failure gives timesRetry 1 > 0, so there is no second
		// attempt.
		client.setRetryPolicy(new HttpRetryPolicy(0));
		send(client, listener);
		assertEquals(Arrays.asList("wait", "started", "error", "finished"), listener.events);

		listener = new Listener();
		client = new MirafenHttpClient(url("/slow"), listener);
		client.setResponse(new Text());
		client.setReadTimeout(300);
		client.setRetryPolicy(new HttpRetryPolicy(0));
		assertSame(MirafenTimeoutException.class, send(client, listener).error.getClass());

		listener = new Listener();
		client = new MirafenHttpClient(url("/ok"), listener);
		client.setResponse(new Text() {
			@Override
			public void processBytes(byte[] data) throws MirafenProcessResponseException {
				throw new MirafenProcessResponseException("bad body", null);
			}
		});
		client.setRetryPolicy(new HttpRetryPolicy(0));
		assertSame(MirafenProcessResponseException.class, send(client, listener).error.getClass());
		// A failing processor ends in onError and onSuccess never runs, so no response is kept.
		assertNull(listener.response);
	}

	@Test
	public void memoryStoreRevalidatesWithTheServer() throws Exception {
		serve("/memory", 200, "stored".getBytes(), "ETag", "v1", "Last-Modified", "Mon, 07 Dec 2026 10:00:00 GMT");

		get(url("/memory"), new Text(false));
		get(url("/memory"), new Text(true));
		// Neither of the first two fetches sends a validator. The false processor's body is not
		// stored, and the second fetch finds nothing stored yet but stores its own body.
		assertNull(lastEtagSent());

		Text body = new Text(true);
		Listener listener = get(url("/memory"), body);
		Headers sent = (Headers) lastRequest()[1];
		// The third fetch sends the ETag and Last-Modified kept by the second. The server answers
		// 304, and the body handed to processBytes is the stored one.
		assertEquals("v1", sent.getFirst("If-None-Match"));
		assertEquals("Mon, 07 Dec 2026 10:00:00 GMT", sent.getFirst("If-Modified-Since"));
		assertEquals("success 304", listener.events.get(2));
		assertEquals("stored", body.text);

		get(url("/memory"), new Text(false));
		// A processor that refuses the cache sends no validator even though an entry exists.
		assertNull(lastEtagSent());
		assertEquals(4, requests.size());
	}

	@Test
	public void fileStoresKeepBodiesInTheirDirectories() throws Exception {
		serve("/file", 200, "on disk".getBytes(), "ETag", "f1");
		Context context = RuntimeEnvironment.getApplication();
		HttpRequestOptions.getInstance().initFileCache(context);

		get(url("/file"), new Text(true), HttpCachePolicy.Internal);
		assertNull(lastEtagSent());
		// A new store on the same directory, as after the app restarts.
		HttpRequestOptions.getInstance().initFileCache(context);
		Text body = new Text(true);
		// The entry is read back from its file: the validator f1 goes out and the 304 is served
		// with the stored body.
		assertEquals("success 304", get(url("/file"), body, HttpCachePolicy.Internal).events.get(2));
		assertEquals("f1", lastEtagSent());
		assertEquals("on disk", body.text);

		get(url("/file"), new Text(true), HttpCachePolicy.External);
		// Each store is separate. Nothing has been put in External or Memory for this path yet, so
		// no validator is sent.
		assertNull(lastEtagSent());
		get(url("/file"), new Text(true), HttpCachePolicy.Memory);
		assertNull(lastEtagSent());
		// The previous External fetch stored the body, so a fresh External store finds it.
		HttpRequestOptions.getInstance().initFileCache(context);
		body = new Text(true);
		get(url("/file"), body, HttpCachePolicy.External);
		assertEquals("f1", lastEtagSent());
		assertEquals("on disk", body.text);
		// The repeated stores of this request overwrite one file in each directory rather than
		// adding new ones.
		assertEquals(1, context.getCacheDir().list().length);
		assertEquals(1, context.getExternalCacheDir().list().length);
	}

	@Test
	public void softTimeToLifeServesTheStoreWithoutAConnection() throws Exception {
		serve("/soft", 200, "fresh".getBytes(), "ETag", "s1");
		// Set before the clients are built, since each client copies the defaults when it is
		// constructed.
		HttpRequestOptions.getInstance().setDefaultSoftTimeToLife(60000);
		try {
			get(url("/soft"), new Text(true));
			Text body = new Text(true);
			Listener listener = get(url("/soft"), body);
			// Within 60 s of storing, the second fetch makes no connection: one request in total,
			// fromCache true, and still reported as success 304.
			assertEquals(1, requests.size());
			assertTrue(listener.response.fromCache);
			assertEquals("success 304", listener.events.get(2));
			assertEquals("fresh", body.text);
		} finally {
			HttpRequestOptions.getInstance().setDefaultSoftTimeToLife(0);
		}
		// With a value of 0 no entry counts as young, so a connection is made: two requests and
		// fromCache false, even though the server answers 304.
		assertFalse(get(url("/soft"), new Text(true)).response.fromCache);
		assertEquals(2, requests.size());
	}
}
