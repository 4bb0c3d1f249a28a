/*
 * Drives AdRequestor end to end against the mock server. One test checks every query parameter of
 * the distributor request and the full ad model read from ticket.xml. One checks which info codes
 * the OnInfoListener receives for bad input and bad answers. One checks that an https base URL is
 * kept beyond the first request. infos collects only the codes, in arrival order, so comparing it
 * also checks the order of failures.
 */
package se.pridenex.kit.adrequestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import se.pridenex.kit.TestServer;
import se.pridenex.kit.model.Ad;
import se.pridenex.kit.model.Companion;
import se.pridenex.kit.model.LinearCreative;
import se.pridenex.kit.model.MediaFile;
import se.pridenex.kit.model.NonLinearCreative;

@RunWith(RobolectricTestRunner.class)
public class AdRequestorTest {
	@Rule
	public final MockWebServer server = TestServer.create();
	/**
	 * Starts empty in each test, because JUnit creates a new instance for every test.
	 */
	private final List<String> infos = new ArrayList<String>();
	private final AdRequestor.OnInfoListener onInfoListener = new AdRequestor.OnInfoListener() {
		@Override
		public void onInfo(String info, String message) {
			infos.add(info);
		}
	};

	@Test
	public void requestsWithEveryParameterAndCompletesWithTheTicketsAds() throws Exception {
		// The ticket's SERVER/ links point back at the server, so tracking URIs can be compared
		// with base.
		server.enqueue(new MockResponse().setBody(TestServer.ticket(server, "ticket.xml")));
		ContentMetadata contentMetadata = new ContentMetadata();
		// Tags are sent joined by commas, so t1 and t2 become t=t1,t2.
		contentMetadata.addTags(Arrays.asList("t1", "t2"));
		contentMetadata.addFlag("f1");
		// Category and content partner share the s parameter, category first: c1,p1.
		contentMetadata.setCategory("c1");
		contentMetadata.setContentPartner("p1");
		contentMetadata.setContentForm(ContentMetadata.CONTENT_FORM_SHORT_FORM);
		contentMetadata.setContentId("id1");
		// The duration is sent as a double, so 120 becomes 120.0; likewise, playback position 30
		// becomes bp=30.0.
		contentMetadata.setDuration(120);
		// The custom parameter key is sent with the cp. prefix, keeping its dot and hyphen.
		contentMetadata.getCustomParameters().put("my.genre-1", "news");
		RequestSettings requestSettings = new RequestSettings();
		requestSettings.setHeight(360);
		requestSettings.setWidth(640);
		requestSettings.setMaxBitRate(800);
		// With a playback position insertion point tt is m, whereas the before-content settings in
		// the next test give p.
		requestSettings.addInsertionPointType(RequestSettings.INSERTION_POINT_TYPE_PLAYBACK_POSITION);
		requestSettings.addPlaybackPosition(30);
		AdRequestorSettings adRequestorSettings = new AdRequestorSettings();
		adRequestorSettings.setDeviceContainer("dc1");
		adRequestorSettings.setPersistentId("pid1");

		// The two-argument constructor makes dcid and pid come from adRequestorSettings.
		List<Ad> ads = TestServer.requestAds(new AdRequestor(server.url("/").toString(), adRequestorSettings), contentMetadata, requestSettings);

		// The distributor request is the first request the server received.
		HttpUrl url = server.takeRequest().getRequestUrl();
		assertEquals("/proxy/distributor/v2", url.encodedPath());
		String[] parameters = { "rt", "vast_2.0", "cv", AdRequestor.VERSION_2, "t", "t1,t2", "f", "f1", "s", "c1,p1", "cf", "short_form", "ci", "id1",
				"cd", "120.0", "vht", "360", "vwt", "640", "vbw", "800", "tt", "m", "bp", "30.0", "dcid", "dc1", "pid", "pid1", "cp.my.genre-1", "news" };
		// The array holds pairs of name and expected value. The name is the assertion message, so
		// a failure tells which parameter differs.
		for (int i = 0; i < parameters.length; i += 2) {
			assertEquals(parameters[i], parameters[i + 1], url.queryParameter(parameters[i]));
		}
		// rnd is random, so only its presence is checked.
		assertNotNull(url.queryParameter("rnd"));

		String base = server.url("/").toString();
		assertEquals(1, ads.size());
		Ad ad = ads.get(0);
		// An InLine ad is a plain Ad, not a Wrapper.
		assertFalse(ad instanceof Wrapper);
		assertEquals(Arrays.asList("7", "c7", "g7", "cg7", "k7", "ck7", "spot_standard", "normal"), Arrays.asList(ad.getId(), ad.getCustomId(),
				ad.getGoalId(), ad.getCustomGoalId(), ad.getCampaignId(), ad.getCustomCampaignId(), ad.getType(), ad.getVariant()));
		// Both Impression URIs are kept in document order.
		assertEquals(Arrays.asList(base + "imp?aid=7", base + "imp3rd"), ad.getTrackingEvents().get("impression"));
		// Ad-level event 3 gets its own list, separate from the impressions.
		assertEquals(Arrays.asList(base + "imp2?aid=7"), ad.getTrackingEvents().get("3"));
		// A tracking event that is not seeded is dropped by addUri and never creates a key.
		assertFalse(ad.getTrackingEvents().containsKey("bogus"));

		assertEquals(2, ad.getCreatives().size());
		// Linear and non-linear creatives share one list in document order, so index 0 is the
		// Linear and index 1 the NonLinear.
		LinearCreative linear = (LinearCreative) ad.getCreatives().get(0);
		assertSame(ad, linear.getParent());
		// The ticket's HH:MM:SS.mmm Duration parses to 62.5 seconds.
		assertEquals(62.5, linear.getDuration(), 0);
		assertEquals(1, linear.getSequence());
		// The ClickThrough address is not a server URL, so it is compared without base.
		assertEquals("http://advertiser.example/landing", linear.getClickThroughUri());
		// ClickTracking URIs are stored under clickThrough.
		assertEquals(Arrays.asList(base + "click"), linear.getTrackingEvents().get("clickThrough"));
		assertEquals(Arrays.asList(base + "start"), linear.getTrackingEvents().get("start"));
		MediaFile mediaFile = linear.getMediaFiles().get(0);
		assertEquals(Arrays.asList("m7", "progressive", "video/mp4", "http://media.example/spot.mp4"),
				Arrays.asList(mediaFile.getId(), mediaFile.getDeliveryMethod(), mediaFile.getMimeType(), mediaFile.getUri()));
		// Bitrate, width and height are stored as doubles.
		assertEquals(Arrays.asList(500.0, 640.0, 360.0), Arrays.asList(mediaFile.getBitRate(), mediaFile.getWidth(), mediaFile.getHeight()));

		NonLinearCreative nonLinear = (NonLinearCreative) ad.getCreatives().get(1);
		assertSame(ad, nonLinear.getParent());
		assertEquals(Arrays.asList(300.0, 50.0), Arrays.asList(nonLinear.getWidth(), nonLinear.getHeight()));
		// The static resource's creativeType gives the mime type.
		assertEquals(Arrays.asList(NonLinearCreative.RESOURCE_TYPE_STATIC_RESOURCE, "image/png", "http://media.example/banner.png"),
				Arrays.asList(nonLinear.getResourceType(), nonLinear.getMimeType(), nonLinear.getResource()));
		// The NonLinear's creativeView URI comes from the tracking of its NonLinearAds.
		assertEquals(Arrays.asList(base + "nonLinearView"), nonLinear.getTrackingEvents().get("creativeView"));

		// Companions are kept apart from creatives, with the same ad as parent.
		Companion companion = ad.getCompanions().get(0);
		assertSame(ad, companion.getParent());
		assertEquals(Arrays.asList(base + "companionView"), companion.getTrackingEvents().get("creativeView"));
	}

	@Test
	public void reportsInvalidArgumentsAndFailedOrInvalidTickets() throws Exception {
		// One AdRequestor serves all five calls, so infos fills in the order of the calls.
		AdRequestor adRequestor = new AdRequestor(server.url("/").toString());
		adRequestor.setOnInfoListener(onInfoListener);

		// A hard error completes at once, with no request.
		ContentMetadata negativeDuration = new ContentMetadata();
		// A duration below zero produces the first INVALID_ARGUMENT in infos.
		negativeDuration.setDuration(-1);
		assertEquals(Collections.emptyList(), TestServer.requestAds(adRequestor, negativeDuration, TestServer.beforeContent()));
		assertEquals(0, server.getRequestCount());

		// A bad custom parameter key is dropped, and the request goes on.
		ContentMetadata badKey = new ContentMetadata();
		badKey.getCustomParameters().put("my key", "x");
		// A VAST root with no Ad gives an empty list and no info of its own, so this call adds
		// only the bad key's INVALID_ARGUMENT.
		server.enqueue(new MockResponse().setBody("<VAST version=\"2.0\"></VAST>"));
		assertEquals(Collections.emptyList(), TestServer.requestAds(adRequestor, badKey, TestServer.beforeContent()));
		HttpUrl url = server.takeRequest().getRequestUrl();
		// HttpUrl decodes parameter names, so this checks that no parameter named cp.my key was
		// sent in any encoding.
		assertNull(url.queryParameter("cp.my key"));
		assertEquals("p", url.queryParameter("tt"));

		// A 500 answer gives REQUEST_FAILED.
		server.enqueue(new MockResponse().setResponseCode(500));
		assertEquals(Collections.emptyList(), TestServer.requestAds(adRequestor, new ContentMetadata(), TestServer.beforeContent()));
		// A root other than VAST and a body that is not XML both give INVALID_RESPONSE.
		server.enqueue(new MockResponse().setBody("<html></html>"));
		assertEquals(Collections.emptyList(), TestServer.requestAds(adRequestor, new ContentMetadata(), TestServer.beforeContent()));
		server.enqueue(new MockResponse().setBody("no ticket"));
		assertEquals(Collections.emptyList(), TestServer.requestAds(adRequestor, new ContentMetadata(), TestServer.beforeContent()));
		// The list is compared whole, so an extra or missing info, or a change of order, fails the
		// test.
		assertEquals(Arrays.asList(AdRequestor.REQUEST_INFO_INVALID_ARGUMENT, AdRequestor.REQUEST_INFO_INVALID_ARGUMENT, AdRequestor.REQUEST_INFO_REQUEST_FAILED,
				AdRequestor.REQUEST_INFO_INVALID_RESPONSE, AdRequestor.REQUEST_INFO_INVALID_RESPONSE), infos);
	}

	@Test
	public void keepsAnHttpsHostOnEveryRequest() throws Exception {
		server.enqueue(new MockResponse().setBody(TestServer.ticket(server, "ticket.xml")));
		// Built from host and port, so only the scheme differs from server.url.
		AdRequestor adRequestor = new AdRequestor("https://" + server.getHostName() + ":" + server.getPort() + "/");
		adRequestor.setOnInfoListener(onInfoListener);
		// The server speaks plain http, so each request over https fails, at the latest at the read
		// timeout that the pom sets.
		assertEquals(Collections.emptyList(), TestServer.requestAds(adRequestor, new ContentMetadata(), TestServer.beforeContent()));
		// The second call checks that a later request still fails the same way over https.
		assertEquals(Collections.emptyList(), TestServer.requestAds(adRequestor, new ContentMetadata(), TestServer.beforeContent()));
		assertEquals(Arrays.asList(AdRequestor.REQUEST_INFO_REQUEST_FAILED, AdRequestor.REQUEST_INFO_REQUEST_FAILED), infos);
	}
}
