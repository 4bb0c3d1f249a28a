/*
 * Tests Tracker against a mock server, using an ad parsed from a ticket as input. Each test fires
 * tracking events or reports errors, then compares the request paths the server received and the
 * info codes the tracker passed to its listener. JUnit builds a new instance per test, so the
 * tracker, the info list and the server's queue start fresh every time.
 */
package se.pridenex.kit.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import se.pridenex.kit.TestServer;
import se.pridenex.kit.model.Ad;
import se.pridenex.kit.model.Creative;

/**
 * Tracks the ad of a ticket that an AdRequestor got from the server, where its tracking URLs point.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	@Rule
	public final MockWebServer server = TestServer.create();
	private Ad ad;
	private final Tracker tracker = new Tracker();
	/**
	 * Collects only the info code from each listener call, in arrival order, so tests can compare
	 * it with a plain list.
	 */
	private final List<String> infos = new ArrayList<String>();

	@Before
	public void requestAd() throws Exception {
		server.enqueue(new MockResponse().setBody(TestServer.ticket(server, "ticket.xml")));
		ad = TestServer.requestAds(server).get(0);
		// Called once the ad has loaded, so each test's path list begins with the tracking
		// requests and not the ad request.
		TestServer.paths(server);
		tracker.setOnInfoListener(new Tracker.OnInfoListener() {
			@Override
			public void onInfo(String info, String details) {
				infos.add(info);
			}
		});
	}

	@Test
	public void tracksTheImpressionOnceThenItsRepeat() throws Exception {
		// The queued 404 answers one tracking request, which is what produces the request-failed
		// info.
		server.enqueue(new MockResponse().setResponseCode(404));
		tracker.track(ad, Tracker.AD_TRACKING_EVENT_IMPRESSION);
		tracker.track(ad, Tracker.AD_TRACKING_EVENT_IMPRESSION);
		// An unknown event name sends no request and yields the invalid-event info instead.
		tracker.track(ad, "bogus");
		assertEquals(Arrays.asList("/imp?aid=7", "/imp3rd", "/imp2?aid=7"), TestServer.paths(server));
		// Infos can arrive after track returns, so the test waits until two are in before
		// comparing.
		TestServer.idleUntilSize(infos, 2);
		assertEquals(Arrays.asList(Tracker.TRACKER_INFO_INVALID_TRACKING_EVENT, Tracker.TRACKER_INFO_TRACKING_REQUEST_FAILED), infos);
	}

	@Test
	public void tracksCreativeEventsWithinTheirCaps() throws Exception {
		Creative linear = ad.getCreatives().get(0);
		// Per the expected paths, this single complete call also sends start, the quartiles and
		// midpoint.
		tracker.track(linear, Tracker.CREATIVE_TRACKING_EVENT_COMPLETE);
		tracker.track(linear, Tracker.CREATIVE_TRACKING_EVENT_COMPLETE);
		tracker.track(linear, Tracker.CREATIVE_TRACKING_EVENT_PAUSE);
		tracker.track(linear, Tracker.CREATIVE_TRACKING_EVENT_MUTE);
		tracker.track(linear, Tracker.CREATIVE_TRACKING_EVENT_CREATIVE_VIEW);
		tracker.track(linear, Tracker.CREATIVE_TRACKING_EVENT_CREATIVE_VIEW);
		tracker.track(ad.getCompanions().get(0), Tracker.CREATIVE_TRACKING_EVENT_CLICK_THROUGH);
		// The list ends at the second creative view, so the companion's click-through adds no
		// path.
		assertEquals(Arrays.asList("/start", "/firstQuartile", "/midpoint", "/thirdQuartile", "/complete",
				"/interaction", "/pause", "/mute", "/creativeView", "/creativeView2"), TestServer.paths(server));
	}

	@Test
	public void reportedErrorsBlockWhatFailed() throws Exception {
		// A companion's error blocks only that companion.
		tracker.reportError(ad.getCompanions().get(0), Tracker.CREATIVE_ERROR_INVALID_ASSET);
		tracker.track(ad.getCompanions().get(0), Tracker.CREATIVE_TRACKING_EVENT_CREATIVE_VIEW);
		tracker.track(ad.getCreatives().get(1), Tracker.CREATIVE_TRACKING_EVENT_CREATIVE_VIEW);
		// The ad's error tracks its inventory once, then blocks the ad.
		tracker.reportError(ad, Tracker.AD_ERROR_AD_TYPE_NOT_SUPPORTED);
		tracker.track(ad, Tracker.AD_TRACKING_EVENT_IMPRESSION);
		tracker.track(ad.getCreatives().get(0), Tracker.CREATIVE_TRACKING_EVENT_START);
		assertEquals(Arrays.asList("/nonLinearView", "/imp?aid=0"), TestServer.paths(server));

		try {
			// An error code the tracker does not know throws rather than being sent.
			tracker.reportError(ad, "unknownError");
			fail("an unknown error was taken");
		} catch (IllegalArgumentException expected) {
		}
	}
}
