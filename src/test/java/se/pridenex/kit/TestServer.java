/*
 * Shared helpers for the Robolectric tests. create builds the mock server, ticket loads XML that
 * points back at it, requestAds drives an AdRequestor and waits for its listener, and paths lists
 * what the server received. Results arrive on the main looper, which Robolectric keeps paused, so
 * every wait goes through idleUntilSize, which runs that looper while polling a list.
 */
package se.pridenex.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import se.pridenex.kit.adrequestor.AdRequestor;
import se.pridenex.kit.adrequestor.ContentMetadata;
import se.pridenex.kit.adrequestor.RequestSettings;
import se.pridenex.kit.http.HttpRequestor;
import se.pridenex.kit.model.Ad;

/**
 * A MockWebServer in place of the distributor, the 3rd party ad servers and the tracking servers,
 * and waiting for HttpRequestor's AsyncTasks under Robolectric's paused main looper.
 */
public class TestServer {

	/**
	 * A server that answers 200 with no body when no response is enqueued. As a test's rule, it
	 * starts before each test and shuts down after it.
	 */
	public static MockWebServer create() {
		// A fail-fast response makes the QueueDispatcher answer at once with that response when
		// its queue is empty, instead of blocking. This lets tracking requests that a test did not
		// plan for still finish.
		MockWebServer server = new MockWebServer();
		((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
		return server;
	}

	/** A ticket from the test resources, its SERVER/ replaced by the server's URL. */
	public static String ticket(MockWebServer server, String name) throws IOException {
		InputStream in = TestServer.class.getResourceAsStream("/" + name);
		// Every SERVER/ is replaced, so SERVER/imp?aid=7 becomes the server's base URL followed by
		// imp?aid=7, the form the tests build as base plus a path.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("SERVER/", server.url("/").toString());
	}

	/** Runs the main looper until the list holds size elements, for at most ten seconds. */
	public static void idleUntilSize(List<?> list, int size) throws InterruptedException {
		// The deadline is wall-clock time; the loop stops early once the list reaches the
		// requested size.
		long end = System.currentTimeMillis() + 10000;
		while (list.size() < size && System.currentTimeMillis() < end) {
			// idle runs the tasks posted to the main looper, and the short sleep gives background
			// threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Fails when the deadline passes first, and also when the list has grown beyond the
		// requested size.
		assertEquals(size, list.size());
	}

	/** Requests ads as an app does and returns what the listener completes with. */
	public static List<Ad> requestAds(AdRequestor adRequestor, ContentMetadata contentMetadata, RequestSettings requestSettings) throws InterruptedException {
		// A list is used because the anonymous listener can only capture final locals; it also
		// gives idleUntilSize a size to wait on.
		final List<List<Ad>> completed = new ArrayList<List<Ad>>();
		adRequestor.requestAds(contentMetadata, requestSettings, new AdRequestor.AdRequestListener() {
			@Override
			public void onComplete(List<Ad> ads) {
				completed.add(ads);
			}
		});
		idleUntilSize(completed, 1);
		// Only the first completion is returned.
		return completed.get(0);
	}

	/** The least settings that requestAds takes: ads before the content. */
	public static RequestSettings beforeContent() {
		// A single before-content insertion point, which the distributor request reports as tt=p,
		// as the invalid-argument test checks.
		RequestSettings requestSettings = new RequestSettings();
		requestSettings.addInsertionPointType(RequestSettings.INSERTION_POINT_TYPE_ON_BEFORE_CONTENT);
		return requestSettings;
	}

	/** Requests ads from the server with the least settings that requestAds takes. */
	public static List<Ad> requestAds(MockWebServer server) throws InterruptedException {
		return requestAds(new AdRequestor(server.url("/").toString()), new ContentMetadata(), beforeContent());
	}

	/**
	 * The paths that the server got since the last call, in order, the Tracker's rnd parameter
	 * cut off. A marker request goes out last: AsyncTask runs its tasks one at a time, so all
	 * sent before it have arrived once it does. Its answer is awaited too, so that it takes no
	 * response that a test enqueues next.
	 */
	public static List<String> paths(MockWebServer server) throws InterruptedException {
		final List<String> answered = new ArrayList<String>();
		// A separate HttpRequestor sends to /marker, and the fail-fast response answers it when
		// nothing is enqueued.
		new HttpRequestor().httpRequest(server.url("/marker").toString(), new HttpRequestor.HttpRequestListener() {
			@Override
			public void onSuccess(String result) {
				answered.add(result);
			}

			@Override
			public void onFail(String error, String errorMessage) {
				answered.add(error);
			}
		});
		List<String> paths = new ArrayList<String>();
		while (true) {
			// takeRequest returns null after ten seconds without a request, which the assertion
			// reports as a missing marker.
			RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
			assertNotNull("no marker request", request);
			if (request.getPath().equals("/marker")) {
				// Also waits for the listener, so the marker's answer is consumed before
				// returning.
				idleUntilSize(answered, 1);
				return paths;
			}
			// Only a trailing rnd parameter is removed, negative or not: /imp?aid=0&rnd=-12
			// becomes /imp?aid=0, while an rnd earlier in the query stays.
			paths.add(request.getPath().replaceAll("&rnd=-?\\d+$", ""));
		}
	}
}
