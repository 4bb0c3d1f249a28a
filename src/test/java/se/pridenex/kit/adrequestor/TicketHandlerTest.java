/*
 * Checks how a wrapper ad from the distributor is completed by its third-party ticket. A
 * successful fetch merges the third-party ad's impressions, tracking and creatives into the
 * wrapper, and a failed one leaves an inventory ad in its place. The @Before method queues
 * wrapper.xml as the distributor's answer, so each test queues only the third party's answer.
 */
package se.pridenex.kit.adrequestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import se.pridenex.kit.model.LinearCreative;
import se.pridenex.kit.tracker.Tracker;

/**
 * A wrapper ad whose VASTAdTagURI points at the 3rd party ticket, ticket.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketHandlerTest {
	@Rule
	public final MockWebServer server = TestServer.create();
	private String base;

	@Before
	public void serveTheWrapper() throws Exception {
		base = server.url("/").toString();
		// Enqueued first, because the distributor request is the first one the server receives.
		server.enqueue(new MockResponse().setBody(TestServer.ticket(server, "wrapper.xml")));
	}

	@Test
	public void mergesTheThirdPartyAdIntoTheWrapper() throws Exception {
		server.enqueue(new MockResponse().setBody(TestServer.ticket(server, "ticket.xml")));
		Wrapper wrapper = (Wrapper) TestServer.requestAds(server).get(0);

		// Index 0 is the distributor request and index 1 is the fetch of the wrapper's
		// VASTAdTagURI.
		assertEquals("/third-party", TestServer.paths(server).get(1));
		// After the merge the wrapper no longer carries the URI, while it keeps its own id.
		assertNull(wrapper.getVastAdTagUri());
		assertEquals("42", wrapper.getId());
		// The wrapper's impressions come first, then the third party's, each group in its own
		// order.
		assertEquals(Arrays.asList(base + "imp?aid=42", base + "wrapperImp", base + "imp?aid=7", base + "imp3rd"), wrapper.getTrackingEvents().get("impression"));
		LinearCreative linear = (LinearCreative) wrapper.getCreatives().get(0);
		assertEquals(62.5, linear.getDuration(), 0);
		assertEquals("http://advertiser.example/landing", linear.getClickThroughUri());
		assertEquals("http://media.example/spot.mp4", linear.getMediaFiles().get(0).getUri());
		// The same order holds per event: the wrapper creative's URI, then the third party's.
		assertEquals(Arrays.asList(base + "wrapperStart", base + "start"), linear.getTrackingEvents().get("start"));
		assertEquals(Arrays.asList(base + "nonLinearView"), wrapper.getCreatives().get(1).getTrackingEvents().get("creativeView"));
	}

	@Test
	public void aFailedThirdPartyRequestLeavesAnInventoryAd() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(404));
		List<Ad> ads = TestServer.requestAds(server);
		// Drains the distributor and third-party requests, so the later paths call sees only the
		// tracker's requests.
		TestServer.paths(server);

		Ad inventory = ads.get(0);
		// The inventory ad has id 0, type inventory and no creatives.
		assertEquals(Arrays.asList("0", Ad.AD_TYPE_INVENTORY, 0), Arrays.asList(inventory.getId(), inventory.getType(), inventory.getCreatives().size()));
		assertEquals(Arrays.asList(base + "imp?aid=0"), inventory.getTrackingEvents().get("impression"));

		// Like every ad, it takes a repeated impression.
		Tracker tracker = new Tracker();
		tracker.track(inventory, Tracker.AD_TRACKING_EVENT_IMPRESSION);
		tracker.track(inventory, Tracker.AD_TRACKING_EVENT_IMPRESSION);
		// Two impression calls produce only one /imp?aid=0 request, with rnd cut off by paths.
		assertEquals(Arrays.asList("/imp?aid=0"), TestServer.paths(server));
	}
}
