/*
 * Fetches an ad ticket over HTTP, parses it into ads and follows wrapper ads to third-party
 * tickets until each chain ends or fails, then hands the whole list to the listener. Each
 * requestTicket call takes a slot in activeTicketRequests that counts its open HTTP requests. Each
 * follow-up request raises the count, and each finished one lowers it, calling the listener at
 * zero. A third-party answer is merged into its wrapper ad in place; a failed one turns the
 * wrapper into an empty inventory ad, so the list keeps its length. The info listener is called
 * without a null check; AdRequestor sets it right after construction.
 */
package se.pridenex.kit.adrequestor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import se.pridenex.kit.http.HttpRequestor;
import se.pridenex.kit.http.HttpTimeout;
import se.pridenex.kit.model.Ad;
import se.pridenex.kit.model.Creative;
import se.pridenex.kit.model.LinearCreative;
import se.pridenex.kit.reflect.ReflectHelper;

public class TicketHandler {

	private HttpRequestor httpRequestor;
	private TicketParser ticketParser;
	private AdRequestor.OnInfoListener onInfoListener;
	private ArrayList<Integer> activeTicketRequests;

	public TicketHandler() {
		this.httpRequestor = new HttpRequestor();
		this.activeTicketRequests = new ArrayList<Integer>();
		try {
			this.ticketParser = new TicketParser();
		} catch (ParserConfigurationException e) {
		}
	}

	public void setOnInfoListener(AdRequestor.OnInfoListener onInfoListener) {
		this.onInfoListener = onInfoListener;
	}

	public void requestTicket(String url, TicketRequestListener ticketRequestListener) {
		requestTicket(new ArrayList<Ad>(), url, ticketRequestListener);
	}

	public void requestTicket(final ArrayList<Ad> ads, String url, final TicketRequestListener ticketRequestListener) {

		// The slot index is the current list size, so slots are never reused; the slot starts at 1
		// for this request.
		final int newIndex = activeTicketRequests.size();
		activeTicketRequests.add(newIndex, 1);

		httpRequestor.httpRequest(url, new HttpRequestor.HttpRequestListener() {

			@Override
			public void onSuccess(String response) {

				try {
					ads.addAll(ticketParser.parse(response));
				} catch (IOException ioe) {
					onInfoListener.onInfo(AdRequestor.REQUEST_INFO_REQUEST_FAILED, "There was a error while reading th pridenex ticket stream. Reason: " + ioe.getMessage());
					activeTicketRequestFinished(ads, ticketRequestListener, newIndex);
					return;
				} catch (VastException ve) {
					onInfoListener.onInfo(AdRequestor.REQUEST_INFO_INVALID_RESPONSE, "Invalid pridenex vast2.0 ticket. Reason: " + ve.getMessage());
					activeTicketRequestFinished(ads, ticketRequestListener, newIndex);
					return;
				} catch (SAXException se) {
					onInfoListener.onInfo(AdRequestor.REQUEST_INFO_INVALID_RESPONSE, "Ticket parser was unable to parse the pridenex ticket. Reason: " + se.getMessage());
					activeTicketRequestFinished(ads, ticketRequestListener, newIndex);
					return;
				}

				// Follow-up requests each add one to the slot before this request's own one is
				// removed, so the listener cannot fire while they run. Example: with two wrappers
				// the count goes 1, 2, 3, then 2 after this request, and 0 after both answers.
				for (Ad ad : ads) {
					if (ad instanceof Wrapper) {
						Wrapper wrap = (Wrapper) ad;
						if (wrap.getVastAdTagUri() != null) {
							request3rdPartyTicket(wrap, ads, ticketRequestListener, newIndex, new HttpTimeout((int) (wrap.getTimeout() * 1000)));
						}
					}
				}
				activeTicketRequestFinished(ads, ticketRequestListener, newIndex);
			}

			@Override
			public void onFail(String message, String data) {
				onInfoListener.onInfo(AdRequestor.REQUEST_INFO_REQUEST_FAILED, data);
				activeTicketRequestFinished(ads, ticketRequestListener, newIndex);
			}
		});
	}

	/**
	 * The timeout comes from the wrapper's seconds times 1000, e.g. 2.5 gives 2500 ms, and the
	 * same value is reused for every link of the chain.
	 */
	private void request3rdPartyTicket(final Wrapper wrapperAd, final ArrayList<Ad> baseAds, final TicketRequestListener ticketRequestListener, final int id, final HttpTimeout timeout) {
		activeTicketRequests.set(id, activeTicketRequests.get(id) + 1);
		httpRequestor.httpRequest(wrapperAd.getVastAdTagUri(), new HttpRequestor.HttpRequestListener() {
			@Override
			public void onSuccess(String response) {
				ArrayList<Ad> ads = new ArrayList<Ad>();
				try {
					ads.addAll(ticketParser.parse(response));

					// Only a single-ad answer is merged. If the merged wrapper now holds another
					// URI, the chain goes on with the same slot and timeout, and the count is
					// raised before this request is finished.
					if (ads.size() == 1) {
						if (mergeAds(wrapperAd, ads.get(0))) {
							if (wrapperAd.getVastAdTagUri() != null) {
								request3rdPartyTicket(wrapperAd, baseAds, ticketRequestListener, id, timeout);
							}
						} else {
							onInfoListener.onInfo(AdRequestor.REQUEST_INFO_INVALID_RESPONSE, "The 3rdparty vast call returned invalid number of creatives, need to be " + wrapperAd.getCreatives().size());
							makeAdInventory(wrapperAd);
						}
					} else {
						onInfoListener.onInfo(AdRequestor.REQUEST_INFO_INVALID_RESPONSE, "The 3rd party vast call returned more than one ad");
						makeAdInventory(wrapperAd);
					}
				} catch (IOException ioe) {
					onInfoListener.onInfo(AdRequestor.REQUEST_INFO_REQUEST_FAILED, "There was a error while reading th 3rd party ticket stream. Reason: " + ioe.getMessage());
					makeAdInventory(wrapperAd);
				} catch (VastException ve) {
					onInfoListener.onInfo(AdRequestor.REQUEST_INFO_INVALID_RESPONSE, "Invalid 3rd Party vast2.0 ticket. Reason: " + ve.getMessage());
					makeAdInventory(wrapperAd);
				} catch (SAXException se) {
					onInfoListener.onInfo(AdRequestor.REQUEST_INFO_INVALID_RESPONSE, "Ticket parser was unable to parse the 3rd party vast2.0 ticket. Reason: " + se.getMessage());
					makeAdInventory(wrapperAd);
				}
				activeTicketRequestFinished(baseAds, ticketRequestListener, id);
			}

			@Override
			public void onFail(String message, String data) {
				onInfoListener.onInfo(AdRequestor.REQUEST_INFO_REQUEST_FAILED, "3rd party vast request failed because " + data);
				makeAdInventory(wrapperAd);
				activeTicketRequestFinished(baseAds, ticketRequestListener, id);
			}

		}, timeout);

	}

	/**
	 * Runs once for each finished HTTP request, on success and failure paths alike.
	 */
	private void activeTicketRequestFinished(List<Ad> ads, TicketRequestListener ticketRequestListener, int id) {
		activeTicketRequests.set(id, activeTicketRequests.get(id) - 1);
		if (activeTicketRequests.get(id) == 0)
			ticketRequestListener.onComplete(ads);
	}

	/**
	 * Merges third-party ad B into wrapper A. A takes B's next URI, or none when B is not a
	 * wrapper, which ends the chain. A also gains B's impression URLs. When both hold the same
	 * number of creatives, each creative of A takes, by position, B's linear details and tracking
	 * URLs. Returns false on a count mismatch, after the URI and impressions have already been
	 * changed.
	 */
	private boolean mergeAds(Ad adA, Ad adB) {

		List<Creative> adACreativeList = adA.getCreatives();
		List<Creative> adBCreativeList = adB.getCreatives();

		if (adB instanceof Wrapper) {
			ReflectHelper.setPrivateField(adA, "vastAdTagUri", ((Wrapper) adB).getVastAdTagUri());
		} else {
			ReflectHelper.setPrivateField(adA, "vastAdTagUri", null);
		}

		adA.getTrackingEvents().get("impression").addAll(adB.getTrackingEvents().get("impression"));

		if (adACreativeList.size() == adBCreativeList.size()) {
			for (int i = 0; i < adBCreativeList.size(); i++) {
				// When B's creative at a position is linear, A's creative at the same position is
				// cast as linear too.
				if (adBCreativeList.get(i) instanceof LinearCreative) {
					LinearCreative tempAdACreative = (LinearCreative) adACreativeList.get(i);
					LinearCreative tempAdBCreative = (LinearCreative) adBCreativeList.get(i);

					ReflectHelper.setPrivateField(tempAdACreative, "duration", tempAdBCreative.getDuration());
					ReflectHelper.setPrivateField(tempAdACreative, "sequence", tempAdBCreative.getSequence());
					ReflectHelper.setPrivateField(tempAdACreative, "clickThroughUri", tempAdBCreative.getClickThroughUri());
					ReflectHelper.setPrivateField(tempAdACreative, "mediaFiles", tempAdBCreative.getMediaFiles());
				}

				mergeTrackingUris(adACreativeList.get(i), adBCreativeList.get(i));

			}
			return true;
		}
		return false;

	}

	/**
	 * Appends B's URLs for each event key to A's list for that key, so A needs a list for every
	 * key that B has.
	 */
	private void mergeTrackingUris(Creative creativeA, Creative creativeB) {
		Map<String, List<String>> supportedEventsA = creativeA.getTrackingEvents();
		Map<String, List<String>> supportedEventsB = creativeB.getTrackingEvents();

		for (String key : supportedEventsB.keySet()) {
			supportedEventsA.get(key).addAll(supportedEventsB.get(key));
		}
	}

	/**
	 * Turns the ad into an empty inventory ad in place: id "0", the inventory type, no creatives
	 * and no next URI. It keeps only the impression URLs that carry the ad's own aid, rewritten to
	 * aid=0. Example: with id 42, a URL containing aid=42 is kept as aid=0, while one with aid=7
	 * or with no aid is dropped.
	 */
	private void makeAdInventory(Ad ad) {

		List<String> impressions = ad.getTrackingEvents().get("impression");

		ArrayList<String> inventoryImpressions = new ArrayList<String>();
		HashMap<String, List<String>> inventoryTrackingEvents = new HashMap<String, List<String>>();

		if (impressions != null) {
			for (String url : impressions) {
				if (url.contains("aid=")) {
					if (url.contains("aid=" + ad.getId())) {
						inventoryImpressions.add(url.replace("aid=" + ad.getId(), "aid=0"));
					}
				}
			}
		}

		inventoryTrackingEvents.put("impression", inventoryImpressions);
		// Every ad holds "3", which the Tracker sends for a repeated impression.
		inventoryTrackingEvents.put("3", new ArrayList<String>());

		ReflectHelper.setPrivateField(ad, "id", "0");
		ReflectHelper.setPrivateField(ad, "type", Ad.AD_TYPE_INVENTORY);
		ReflectHelper.setPrivateField(ad, "trackingEvents", inventoryTrackingEvents);
		((Wrapper) ad).setVastAdTagUri(null);
		ReflectHelper.setPrivateField(ad, "creatives", new ArrayList<Creative>());
	}


	/**
	 * Called with the shared ad list once every request counted in a slot has finished.
	 */
	interface TicketRequestListener {
		void onComplete(List<Ad> ads);
	}
}
