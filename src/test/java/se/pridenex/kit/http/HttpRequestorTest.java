/*
 * Tests HttpRequestor on its own. A body reaches onSuccess, a 404 and a malformed URL reach
 * onFail, and an HttpTimeout shared by two requests fails both once it has elapsed. results
 * records both callbacks in one list, so the order of outcomes is checked too.
 */
package se.pridenex.kit.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import se.pridenex.kit.TestServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestorTest {
	@Rule
	public final MockWebServer server = TestServer.create();
	/** What the listener got: "onSuccess " and the body, or the error. */
	private final List<String> results = new ArrayList<String>();
	private final HttpRequestor.HttpRequestListener listener = new HttpRequestor.HttpRequestListener() {
		@Override
		public void onSuccess(String result) {
			results.add("onSuccess " + result);
		}

		@Override
		public void onFail(String error, String errorMessage) {
			results.add(error);
		}
	};

	@Test
	public void deliversTheBodyAndFailsOtherAnswers() throws Exception {
		server.enqueue(new MockResponse().setBody("<VAST/>"));
		// The 404 answers the second request, since the mock server hands out enqueued responses
		// in arrival order.
		server.enqueue(new MockResponse().setResponseCode(404));
		new HttpRequestor().httpRequest(server.url("/ticket").toString(), listener);
		new HttpRequestor().httpRequest(server.url("/missing").toString(), listener);
		// Waits for both answers before the malformed URL is tried, so its result comes third.
		TestServer.idleUntilSize(results, 2);

		// A malformed URL fails at once, with no task started.
		new HttpRequestor().httpRequest("no url", listener);
		// A 404 and a malformed URL both report requestFailed.
		assertEquals(Arrays.asList("onSuccess <VAST/>", "requestFailed", "requestFailed"), results);
	}

	@Test
	public void anElapsedTimeoutFailsEveryRequestSharingIt() throws Exception {
		// NO_RESPONSE keeps the connection open without answering, so only the timeout can end the
		// request.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		// 1000 milliseconds, just below the 1001 milliseconds the looper is advanced further down.
		HttpTimeout timeout = new HttpTimeout(1000);
		new HttpRequestor().httpRequest(server.url("/held").toString(), listener, timeout);
		// The request has reached the server, so its timer runs.
		server.takeRequest(10, TimeUnit.SECONDS);
		// idleFor moves Robolectric's clock past the timeout and runs what is due, so the timeout
		// fires without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		assertEquals(Arrays.asList("requestTimeout"), results);

		// Releases the held response, so that the next task can run.
		server.shutdown();
		// The same timeout object, already elapsed, is passed again.
		new HttpRequestor().httpRequest(server.url("/later").toString(), listener, timeout);
		TestServer.idleUntilSize(results, 2);
		// The second result is a timeout rather than requestFailed, even though the server has
		// been shut down.
		assertEquals("requestTimeout", results.get(1));
	}
}
