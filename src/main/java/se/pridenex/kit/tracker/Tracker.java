package se.pridenex.kit.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import se.pridenex.kit.http.HttpRequestor;
import se.pridenex.kit.model.Ad;
import se.pridenex.kit.model.Companion;
import se.pridenex.kit.model.Creative;
import se.pridenex.kit.model.NonLinearCreative;
import se.pridenex.kit.reflect.ReflectHelper;

public class Tracker {
	/** The infos that the tracker can report. */
	/* If a tracking event isn't compatible with the <code>ad</code> or
	* <code>creative</code>.*/
	public final static String TRACKER_INFO_INVALID_TRACKING_EVENT = "invalidTrackingEvent";
	/* Informs the integration about the last error that happened. */
	public final static String TRACKER_INFO_TRACKING_REQUEST_FAILED = "trackingRequestFailed";

	/* Supported ad errors */
	/* The ad type has been announced as not supported by Karbon Integration Toolkit. */
	public final static String AD_ERROR_AD_TYPE_NOT_SUPPORTED = "adTypeNotSupported";
	/* Supported ad tracking events */
	public final static String AD_TRACKING_EVENT_IMPRESSION = "impression";
	/**
	 * Keys used for repeats. A repeated impression goes to "3", acceptInvitation to "4", and
	 * creativeView to "91".
	 */
	private final static String AD_TRACKING_EVENT_IMPRESSION2 = "3";
	private final static String CREATIVE_TRACKING_EVENT_ACCEPT_INVITATION2 = "4";
	/**
	 * Sent once per ad, after the first INTERACTION_EVENTS entry. A creative lacking this key gets
	 * an invalidTrackingEvent info instead.
	 */
	private final static String CREATIVE_TRACKING_EVENT_INTERACTION = "10";
	private final static String CREATIVE_TRACKING_EVENT_CREATIVE_VIEW2 = "91";
	/* Supported creative errors */
	/* Used if integration doesn't support creative type or asset dimensions. */
	public final static String CREATIVE_ERROR_INVALID_ASSET = "invalidAsset";
	/* Used if integration couldn't resolve given clickThrough URI. */
	public final static String CREATIVE_ERROR_INVALID_ASSET_URI = "invalidAssetUri";
	/* Supported creative tracking events */
	public final static String CREATIVE_TRACKING_EVENT_CREATIVE_VIEW = "creativeView";
	public final static String CREATIVE_TRACKING_EVENT_CLICK_THROUGH = "clickThrough";
	public final static String CREATIVE_TRACKING_EVENT_START = "start";
	public final static String CREATIVE_TRACKING_EVENT_FIRST_QUARTILE = "firstQuartile";
	public final static String CREATIVE_TRACKING_EVENT_MIDPOINT = "midpoint";
	public final static String CREATIVE_TRACKING_EVENT_THIRD_QUARTILE = "thirdQuartile";
	public final static String CREATIVE_TRACKING_EVENT_COMPLETE = "complete";
	public final static String CREATIVE_TRACKING_EVENT_CLOSE = "close";
	public final static String CREATIVE_TRACKING_EVENT_ACCEPT_INVITATION = "acceptInvitation";
	public final static String CREATIVE_TRACKING_EVENT_EXPAND = "expand";
	public final static String CREATIVE_TRACKING_EVENT_COLLAPSE = "collapse";
	public final static String CREATIVE_TRACKING_EVENT_PAUSE = "pause";
	public final static String CREATIVE_TRACKING_EVENT_RESUME = "resume";
	public final static String CREATIVE_TRACKING_EVENT_FULLSCREEN = "fullscreen";
	public final static String CREATIVE_TRACKING_EVENT_MUTE = "mute";
	public final static String CREATIVE_TRACKING_EVENT_UNMUTE = "unmute";
	public final static String CREATIVE_TRACKING_EVENT_REWIND = "rewind";
	
	/** Contains events that are allowed only once per ad. */
	private static final HashSet<String> AD_CAPPED_EVENTS = new HashSet<String>() { 
		{  
		// The cap is keyed on the parent ad. Tracking start on one creative blocks start on every
		// creative of that ad.
		add(AD_TRACKING_EVENT_IMPRESSION);
		add(CREATIVE_TRACKING_EVENT_ACCEPT_INVITATION);
		add(CREATIVE_TRACKING_EVENT_COMPLETE);
		add(CREATIVE_TRACKING_EVENT_THIRD_QUARTILE);
		add(CREATIVE_TRACKING_EVENT_MIDPOINT);
		add(CREATIVE_TRACKING_EVENT_FIRST_QUARTILE);
		add(CREATIVE_TRACKING_EVENT_START);
		add(CREATIVE_TRACKING_EVENT_INTERACTION);
		}
	};
	/** Contains events that are allowed only once per creative. */
	private static final HashSet<String> CREATIVE_CAPPED_EVENTS = new HashSet<String>() { 
		{  
		// Keyed on the creative, so each creative of an ad reports creativeView once.
		add(CREATIVE_TRACKING_EVENT_CREATIVE_VIEW);
		}
	};
	/** Contains events considered used by a user. 
	 * Tracking these also triggers the interaction event. */
	private static final HashSet<String> INTERACTION_EVENTS = new HashSet<String>() { 
		{
		// Each of these also triggers the interaction event. That event is ad-capped, so only the
		// first one on an ad sends it.
		add(CREATIVE_TRACKING_EVENT_ACCEPT_INVITATION);
		add(CREATIVE_TRACKING_EVENT_CLICK_THROUGH);
		add(CREATIVE_TRACKING_EVENT_CLOSE);
		add(CREATIVE_TRACKING_EVENT_COLLAPSE);
		add(CREATIVE_TRACKING_EVENT_EXPAND);
		add(CREATIVE_TRACKING_EVENT_FULLSCREEN);
		add(CREATIVE_TRACKING_EVENT_MUTE);
		add(CREATIVE_TRACKING_EVENT_PAUSE);
		add(CREATIVE_TRACKING_EVENT_RESUME);
		add(CREATIVE_TRACKING_EVENT_REWIND);
		add(CREATIVE_TRACKING_EVENT_UNMUTE);
		}
	};
	
	/** Used for callbacks to notify about errors and usefull infos. */
	private OnInfoListener onInfoListener;
	/** Used for issuing http GET requests. */
	private HttpRequestor httpRequestor;
	/** Contains the keys of blocked trackables and of blocked events. */
	private LinkedList<String> blocked = new LinkedList<String>();

	/**
	 * Constructor.
	 */
	public Tracker() {
		httpRequestor = new HttpRequestor();
	}

	/**
	 * Defines the interface for classes that can be set to tracker.onInfoListener. It
	 * will use these methods to provide the integration with errors and information.
	 */
	public interface OnInfoListener {
		/**
		 * Called by Calop when an error or info has been reported.
		 * @param info the information reported.
		 * @param details further information about the reported event.
		 */
		public void onInfo(String info, String details);
	}

	/**
	 * Error handling
	 */

	/**
	 * Allows to inform Calop that the ad has some error. The inventory of the ad
	 * is tracked once, after which the ad is blocked.
	 * @param ad
	 * @param error
	 * @throws IllegalArgumentException 
	 */
	public void reportError(Ad ad, String error) throws IllegalArgumentException {
		if (ad == null) {
			throw new IllegalArgumentException("ad cannot be set to null.");
		}
		if (ad.getUniqueId() == null) {
			throw new IllegalArgumentException("ad's property uniqueId is set to null");
		}
		if (error == null) {
			throw new IllegalArgumentException("error cannot be set to null.");
		}
		if (!error.equals(AD_ERROR_AD_TYPE_NOT_SUPPORTED)) {
			throw new IllegalArgumentException("Unknown ad error: " + error + ".");
		}
		// If the impression was already sent, nothing is tracked and the ad stays unblocked.
		if (!isTrackableBlocked(ad) && !isEventBlocked(ad, AD_TRACKING_EVENT_IMPRESSION)) {
			Ad inventory = createInventory(ad);
			track(inventory, AD_TRACKING_EVENT_IMPRESSION);
			blockTrackable(ad);
		}
	}
	
	/**
	 * Allows to inform Calop that a creative of the ad has some error.
	 * A companion with an error is blocked. For any other creative the inventory
	 * of the parent ad is tracked once, after which the parent ad is blocked.
	 * @param creative
	 * @param error
	 * @throws IllegalArgumentException 
	 */
	public void reportError(Creative creative, String error) throws IllegalArgumentException {
		if (creative == null) {
			throw new IllegalArgumentException("creative cannot be set to null.");
		}
		if (creative.getUniqueId() == null) {
			throw new IllegalArgumentException("ad's property uniqueId cannot be set to null.");
		}
		if (error == null) {
			throw new IllegalArgumentException("error cannot be set to null.");
		}
		if (!error.equals(CREATIVE_ERROR_INVALID_ASSET) && !error.equals(CREATIVE_ERROR_INVALID_ASSET_URI)) {
			throw new IllegalArgumentException("Unknown creative error: " + error + ".");
		}
		Ad ad = creative.getParent();
		// A failing companion blocks only itself. Any other creative blocks its whole ad after one
		// inventory impression.
		if (creative instanceof Companion) {
			blockTrackable(creative);
		} else {
			if (!isTrackableBlocked(ad) && !isEventBlocked(ad, AD_TRACKING_EVENT_IMPRESSION)) {
				Ad inventory = createInventory(ad);
				track(inventory, AD_TRACKING_EVENT_IMPRESSION);
				blockTrackable(ad);
			}
		}
	}

	/**
	 * Allows the integration to set the callaback that is called when errors and
	 * infos is supposed to be reported.
	 * @param onInfoListener
	 */
	public void setOnInfoListener(OnInfoListener onInfoListener) {
		this.onInfoListener = onInfoListener;
	}
	
	/**
	 * Tracking
	 */

	/**
	 * The event tracking function to be used for <code>Ad</code>s.
	 * @param ad
	 * @param trackingEvent
	 * @throws IllegalArgumentException 
	 */
	public void track(Ad ad, String trackingEvent) throws IllegalArgumentException {
		if (ad == null) {
			throw new IllegalArgumentException("ad cannot be set to null.");
		}
		if (ad.getUniqueId() == null) {
			throw new IllegalArgumentException("ad's property uniqueId cannot be set to null.");
		}
		if (trackingEvent == null) {
			throw new IllegalArgumentException("trackingEvent cannot be set to null.");
		}
		// A blocked ad drops every event silently, with no info callback.
		if (isTrackableBlocked(ad)) {
			return;
		}
		Map<String, List<String>> trackingEvents = ad.getTrackingEvents();
		// Only events present as keys on the ad are accepted. The Ad constructor always adds
		// impression.
		if (!trackingEvents.containsKey(trackingEvent)) {
			callOnInfo(TRACKER_INFO_INVALID_TRACKING_EVENT, "ad isn't compatible with trackingEvent (" + trackingEvent + ").");
			return;
		}
		if (!isEventBlocked(ad, trackingEvent)) {
			trackUris(trackingEvents, trackingEvent);
			if (AD_CAPPED_EVENTS.contains(trackingEvent)) {
				blockEvent(ad, trackingEvent);
			}
		} else {
			// A repeated impression sends the "3" URIs and changes no block state.
			if (trackingEvent.equals(AD_TRACKING_EVENT_IMPRESSION)) {
				trackUris(trackingEvents, AD_TRACKING_EVENT_IMPRESSION2);
			}
		}
	}
	
	/**
	 * The event tracking function to be used for <code>Creative</code>s.
	 * @param creative
	 * @param trackingEvent
	 * @throws IllegalArgumentException 
	 */
	public void track(Creative creative, String trackingEvent) throws IllegalArgumentException {
		if (creative == null) {
			throw new IllegalArgumentException("creative cannot be set to null.");
		}
		if (creative.getUniqueId() == null) {
			throw new IllegalArgumentException("ad's property uniqueId cannot be set to null.");
		}
		if (trackingEvent == null) {
			throw new IllegalArgumentException("trackingEvent cannot be set to null.");
		}
		Map<String, List<String>> trackingEvents = creative.getTrackingEvents();
		if (!trackingEvents.containsKey(trackingEvent)) {
			callOnInfo(TRACKER_INFO_INVALID_TRACKING_EVENT, "creative isn't compatible with trackingEvent (" + trackingEvent + ").");
			return;
		}
		// The event is checked against the creative before the block check, so unknown events are
		// reported even for blocked creatives.
		Ad ad = creative.getParent();
		if (isTrackableBlocked(ad) || isTrackableBlocked(creative)) {
			return;
		}
		
		// add missing quartiles. always try and call for quartiles below
		// to allow multiple for the same event.
		if (trackingEvent.equals(CREATIVE_TRACKING_EVENT_COMPLETE)) {
			// Recurses down to start, so tracking complete alone also sends every earlier
			// milestone once. Milestones already sent fall into the blocked branch.
			track(creative, CREATIVE_TRACKING_EVENT_THIRD_QUARTILE);
		} else if (trackingEvent.equals(CREATIVE_TRACKING_EVENT_THIRD_QUARTILE)) {
			track(creative, CREATIVE_TRACKING_EVENT_MIDPOINT);
		} else if (trackingEvent.equals(CREATIVE_TRACKING_EVENT_MIDPOINT)) {
			track(creative, CREATIVE_TRACKING_EVENT_FIRST_QUARTILE);
		} else if (trackingEvent.equals(CREATIVE_TRACKING_EVENT_FIRST_QUARTILE)) {
			track(creative, CREATIVE_TRACKING_EVENT_START);
		}

		// clickThrough isn't tracked for companions and non-linear creatives.
		if (trackingEvent.equals(CREATIVE_TRACKING_EVENT_CLICK_THROUGH) && (creative instanceof Companion || creative instanceof NonLinearCreative)) {
			// Returns after the quartile cascade but before the block step, so clickThrough here
			// never triggers interaction.
			return;
		}
		
		// Passes only if neither the ad-level nor the creative-level key is blocked. Otherwise
		// only acceptInvitation and creativeView resend, under their repeat keys; other repeats
		// send nothing.
		if (!isEventBlocked(ad, trackingEvent) && !isEventBlocked(creative, trackingEvent)) {
			// Blocks are recorded before the interaction call and the requests go out.
			if (AD_CAPPED_EVENTS.contains(trackingEvent)) {
				blockEvent(ad, trackingEvent);
			}
			if (CREATIVE_CAPPED_EVENTS.contains(trackingEvent)) {
				blockEvent(creative, trackingEvent);
			}
			// Trigger interaction here if creative capped interaction events.
			if (INTERACTION_EVENTS.contains(trackingEvent)) {
				// Recursive call, so the interaction URIs are requested before this event's URIs.
				track(creative, CREATIVE_TRACKING_EVENT_INTERACTION);
			}
			trackUris(creative.getTrackingEvents(), trackingEvent);
		} else {
			// If already track or blocked, we only want to track a few of the events.
			if (trackingEvent.equals(CREATIVE_TRACKING_EVENT_ACCEPT_INVITATION)) {
				trackUris(creative.getTrackingEvents(), CREATIVE_TRACKING_EVENT_ACCEPT_INVITATION2);
			} else if (trackingEvent.equals(CREATIVE_TRACKING_EVENT_CREATIVE_VIEW)) {
				trackUris(creative.getTrackingEvents(), CREATIVE_TRACKING_EVENT_CREATIVE_VIEW2);
			}
		}
	}
	
	/**
	 * Blockade
	 */

	/**
	 * For convenience to save on the number of lines for blocking the entire trackable instead
	 * of on event.
	 * @param trackable
	 * @return
	 */
	private boolean isTrackableBlocked(Trackable trackable) {
		return isEventBlocked(trackable, "");
	}

	/**
	 * @param trackable
	 * @param trackingEvent
	 * @return
	 */
	private boolean isEventBlocked(Trackable trackable, String trackingEvent) {
		// A key is the unique id plus the event name; the bare unique id blocks the whole
		// trackable. The lookup scans the whole list.
		return blocked.contains(trackable.getUniqueId() + trackingEvent);
	}

	/**
	 * @param trackable
	 */
	private void blockTrackable(Trackable trackable) {
		if (!isTrackableBlocked(trackable)) {
			blocked.add(trackable.getUniqueId() + "");
		}
	}

	/**
	 * @param trackable
	 * @param trackingEvent
	 */
	private void blockEvent(Trackable trackable, String trackingEvent) {
		if (!isEventBlocked(trackable, trackingEvent)) {
			blocked.add(trackable.getUniqueId() + trackingEvent);
		}
	}

	/**
	 * Miscellaneous methods
	 */

	/**
	 * Creates an inventory ad whose impression uris carry aid=0 instead of the ad's id.
	 * @param ad
	 * @return
	 */
	private Ad createInventory(Ad ad) {
		// The copy keeps only impression URIs containing aid=<ad id>, rewritten to aid=0. With id
		// 7, "...?aid=7&x=1" becomes "...?aid=0&x=1". Other URIs are dropped, so the list may be
		// empty.
		Ad inventory = new Ad();
		List<String> newUriList = new ArrayList<String>();
		Map<String, List<String>> trackingEvents = new HashMap<String, List<String>>();
		// Ad has no setters, so id and the whole trackingEvents map are replaced by field name.
		ReflectHelper.setPrivateField(inventory, "id", "0");
		List<String> uriList = ad.getTrackingEvents().get(AD_TRACKING_EVENT_IMPRESSION);
		if (uriList != null) {
			for (String uri : uriList) {
				if (uri.contains("aid=" + ad.getId())) {
					uri = uri.replace("aid=" + ad.getId(), "aid=0");
					newUriList.add(uri);
				}
			}
		}
		trackingEvents.put(AD_TRACKING_EVENT_IMPRESSION, newUriList);
		ReflectHelper.setPrivateField(inventory, "trackingEvents", trackingEvents);
		return inventory;
	}
	
	/**
	 * Appends a random rnd parameter to the uri.
	 * @param uri
	 * @return
	 */
	private String addRndToUri(String uri) {
		// Appends "&rnd=" and a random, possibly negative long, such as "&rnd=-4817", so identical
		// URIs give distinct requests. The URI needs an existing query for this to form a
		// parameter.
		return uri.concat("&rnd=".concat(Long.valueOf(new Random().nextLong()).toString()));
	}

	/**
	 * Issues http requests to the uris of the given tracking event.
	 * @param trackingEventMap
	 * @param trackingEvent
	 */
	private void trackUris(Map<String, List<String>> trackingEventMap, final String trackingEvent) {
		for (final String uri : trackingEventMap.get(trackingEvent)) {
			// Only http and https URIs are requested. Anything else, not just an empty string, is
			// reported through onInfo.
			if (!uri.equals("") && (uri.startsWith("http://") || uri.startsWith("https://"))) {
				httpRequestor.httpRequest(addRndToUri(uri), new HttpRequestor.HttpRequestListener() {
					@Override
					public void onSuccess(String result) {
					}
					@Override
					public void onFail(String error, String errorMessage) {
						// Runs on the main thread through HttpRequestor. Success results are
						// ignored.
						callOnInfo(TRACKER_INFO_TRACKING_REQUEST_FAILED, "Tracking '" + trackingEvent + "' failed, url:" + uri + ", reason: " + errorMessage);
					}
				});
			} else {
				callOnInfo(TRACKER_INFO_TRACKING_REQUEST_FAILED, "A URI that ad carries for " + trackingEvent + " is an empty string which is not supported by Karbon Integration Toolkit.");
			}
		}
	}

	/**
	 * Checks if onInfoListener is set and calls on the currently set instance if that is the case.
	 * @param info
	 * @param details
	 */
	private void callOnInfo(String info, String details) {
		// With no listener set, infos and request failures are dropped.
		if (onInfoListener != null) {
			onInfoListener.onInfo(info, details);
		}
	}
}
