/*
 * Exercises the request clients and AsyncExecutor against a local HTTP server that is started
 * before each test and stopped after it. Synchronous calls return the parsed answer or null.
 * Asynchronous ones report to the callback, which writes one line per event into heard, and each
 * test settles until a line arrives. The tests cover method codes, OAuth signing, the thread a
 * request is sent from, non-2xx statuses, redirects and an exception thrown in the background.
 */
package jp.talveren.android.sdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dalnedor.ministar.MiniStarRun;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.talveren.android.sdk.core.AsyncExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The requests go to a server of the test's own that answers with the status its path names and
 * echoes the method and the Authorization header.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseClientTest {
	private HttpServer server;
	private String base;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// runs; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		server.createContext("/", exchange -> {
			// The path names the status, so a request to /404 is answered with 404.
			int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
			// Every answer carries this Location header; the 302 test reads it through onRedirect.
			exchange.getResponseHeaders().set("Location", "http://elsewhere.example/");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private final OnResponseListenerInternal<String> callback = new OnResponseListenerInternal<String>() {
		public void onSuccess(String response) {
			// Records whether success came on the main looper and the first word of the body,
			// which is the method the server echoed, e.g. "main success POST".
			heard.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + "success " + response.split(" ")[0]);
		}

		public void onFailure(String response) {
			heard.add("failure " + response);
		}

		public void onRedirect(String location) {
			heard.add("redirect " + location);
		}
	};

	@Test
	public void methodCodesAreGetPostPutDeleteAndRequestsAreSigned() {
		String[] methods = { "GET", "POST", "PUT", "DELETE" };
		// Method codes start at 1: 1 is GET, 2 POST, 3 PUT and 4 DELETE. The echoed Authorization
		// header must be OAuth and carry the consumer key.
		for (int code = 1; code <= methods.length; code++) {
			String answer = new TextClient().syncRequest(base + "200", code, null);
			assertTrue(answer, answer.startsWith(methods[code - 1] + " OAuth "));
			assertTrue(answer, answer.contains("oauth_consumer_key=\"consumer-key-placeholder\""));
		}
		// Code 5 names no method, and TextClient gives null for it.
		assertNull(new TextClient().syncRequest(base + "200", 5, null));
	}

	@Test
	public void syncRequestOnTheMainThreadSendsFromAnother() {
		final List<Thread> senders = new ArrayList<Thread>();
		new TextClient() {
			@Override
			protected HttpUriRequest onGenerateRequest(HttpUriRequest request) {
				senders.add(Thread.currentThread());
				return request;
			}
		}.syncRequest(base + "200", 1, null);
		// The test itself runs on the main looper's thread, yet onGenerateRequest ran on another
		// thread, so syncRequest sends from off the main thread.
		assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		assertNotSame(Thread.currentThread(), senders.get(0));
	}

	@Test
	public void callbacksArriveOnTheCallersLooper() throws Exception {
		new TextClient().makeRequest(base + "201", 2, callback);
		MiniStarRun.settleUntil(() -> !heard.isEmpty());
		// The callback arrives on the main looper, the one makeRequest was called from; code 2 is
		// echoed as POST, and status 201 counts as success.
		assertEquals("[main success POST]", heard.toString());
	}

	@Test
	public void nonSuccessStillReachesOnResponseAndFailsTheCallback() throws Exception {
		// GeneralClient hands back the raw 401 response with its body, JSONClient gives null for a
		// 500, and TextClient's asynchronous call ends in onFailure with the status line.
		HttpResponse response = new GeneralClient().syncRequest(base + "401", 1, null);
		assertEquals(401, response.getStatusLine().getStatusCode());
		assertTrue(EntityUtils.toString(response.getEntity()).startsWith("GET "));
		assertNull(new JSONClient().syncRequest(base + "500", 1, null));
		new TextClient().makeRequest(base + "404", 1, callback);
		MiniStarRun.settleUntil(() -> !heard.isEmpty());
		assertEquals("[failure HTTP/1.1 404 Not Found]", heard.toString());
	}

	@Test
	public void aFailureInTheBackgroundReachesThePoolThread() throws Exception {
		List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The handler keeps e.getCause(), so the exception that reaches it wraps the one
		// doInBackground threw. The previous handler is put back in finally so later tests don't
		// inherit this one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e.getCause()));
		try {
			new AsyncExecutor<String, String>() {
				@Override
				protected String doInBackground(String request) {
					throw new IllegalStateException(request);
				}
			}.execute("no answer");
			MiniStarRun.settleUntil(() -> !thrown.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("no answer", thrown.get(0).getMessage());
	}

	@Test
	public void redirectIsHandedOnNotFollowed() throws Exception {
		new TextClient().makeRequest(base + "302", 1, callback);
		MiniStarRun.settleUntil(() -> !heard.isEmpty());
		// A 302 is not followed: its Location header goes to onRedirect as it stands.
		assertEquals("[redirect http://elsewhere.example/]", heard.toString());
	}
}
