/*
 * Builds ad requests and returns the resulting ads through a callback. A caller creates the
 * requestor with a host and settings, then calls requestAds with content metadata and request
 * settings. requestAds copies those inputs, validates the copies and turns them into a distributor
 * URL with query parameters. It then hands the URL to a TicketHandler, which fetches and parses
 * the response. Both validation problems and the handler's reports reach the caller through one
 * optional OnInfoListener, relayed by callOnInfo. On invalid input the AdRequestListener gets an
 * empty list instead of an exception.
 */
package se.pridenex.kit.adrequestor;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import se.pridenex.kit.model.Ad;

public class AdRequestor {

	/**
	 * Receives non-fatal reports; info is one of the REQUEST_INFO_ constants, which TicketHandler
	 * uses as well, and message is a readable reason.
	 */
	public interface OnInfoListener {
		void onInfo(String info, String message);
	}

	/**
	 * Receives the ads for one requestAds call; when validation rejects the arguments, the list is
	 * empty and is delivered before requestAds returns.
	 */
	public interface AdRequestListener {
		void onComplete(List<Ad> ads);
	}


	/**
	 * Info codes: invalid argument for rejected or dropped input, request failed for transport or
	 * read errors, invalid response for tickets that could not be parsed or merged.
	 */
	public static final String REQUEST_INFO_INVALID_ARGUMENT = "invalidArgument";
	public static final String REQUEST_INFO_REQUEST_FAILED = "requestFailed";
	public static final String REQUEST_INFO_INVALID_RESPONSE = "invalidResponse";
	/**
	 * Sent as the cv query parameter of every distributor URL.
	 */
	public static final String VERSION_2 = "1.0.14.2.0-ea";

	private String vpHost;
	private AdRequestorSettings adRequestorSettings;
	/**
	 * One per requestor; its reports are forwarded to whatever onInfoListener is set when they
	 * occur.
	 */
	private TicketHandler ticketHandler;
	private OnInfoListener onInfoListener;


	public AdRequestor(String vpHost) throws IllegalArgumentException {
		this(vpHost, new AdRequestorSettings());
	}

	/**
	 * Rejects null arguments and then keeps a new AdRequestorSettings built from the caller's one,
	 * not the caller's instance. The handler gets a wrapper that calls callOnInfo instead of the
	 * current listener, so setOnInfoListener can be called later and still takes effect.
	 */
	public AdRequestor(String vpHost, AdRequestorSettings adRequestorSettings) throws IllegalArgumentException {

		if (vpHost == null) {
			throw new IllegalArgumentException("vpHost cannot be null");
		} else if (adRequestorSettings == null) {
			throw new IllegalArgumentException("adRequestorSettings cannot be null.");
		}

		adRequestorSettings = new AdRequestorSettings(adRequestorSettings);

		this.vpHost = vpHost;
		this.adRequestorSettings = adRequestorSettings;
		ticketHandler = new TicketHandler();
		ticketHandler.setOnInfoListener(new OnInfoListener() {
			@Override
			public void onInfo(String info, String message) {
				callOnInfo(info, message);
			}
		});
	}

	/**
	 * Works on copies of both arguments, so validate can replace the custom-parameter map without
	 * touching the caller's objects. The copy constructors also turn null lists into empty ones,
	 * which the isEmpty checks in createDistributorUrl rely on.
	 */
	public void requestAds(ContentMetadata contentMetadata, RequestSettings requestSettings, final AdRequestListener adRequestListener) throws IllegalArgumentException {

		if (contentMetadata == null) {
			throw new IllegalArgumentException("contentMetadata cannot be null.");
		} else if (requestSettings == null) {
			throw new IllegalArgumentException("requestSettings cannot be null.");
		} else if (adRequestListener == null) {
			throw new IllegalArgumentException("adRequestListener cannot be null.");
		}

		contentMetadata = new ContentMetadata(contentMetadata);
		requestSettings = new RequestSettings(requestSettings);
		// A rejected argument is reported and answered at once with an empty list, so no HTTP
		// request is made.
		try {
			validate(contentMetadata, requestSettings);
		} catch (IllegalArgumentException iae) {
			callOnInfo(AdRequestor.REQUEST_INFO_INVALID_ARGUMENT, iae.getMessage());
			adRequestListener.onComplete(new ArrayList<Ad>());
			return;
		}

		String url = createDistributorUrl(contentMetadata, requestSettings);

		// The handler calls back after its request and any follow-up requests finish, and the ads
		// are passed on unchanged.
		ticketHandler.requestTicket(url, new TicketHandler.TicketRequestListener() {
			@Override
			public void onComplete(List<Ad> ads) {
				adRequestListener.onComplete(ads);
			}
		});
	}

	public void setOnInfoListener(OnInfoListener onInfoListener) {
		this.onInfoListener = onInfoListener;
	}

	/**
	 * Drops the report when no listener is set.
	 */
	private void callOnInfo(String info, String message) {
		if (onInfoListener != null) {
			onInfoListener.onInfo(info, message);
		}
	}

	/**
	 * Starts from a fixed path and fixed rt, st, pf, cv and m parameters. Optional parameters are
	 * added only for values that are set: non-empty lists, non-null strings and numbers above
	 * zero. Validation has already run, so zero is the only "unset" number.
	 */
	private String createDistributorUrl(ContentMetadata contentMetadata, RequestSettings requestSettings) {
		Uri.Builder builder = new Uri.Builder();
		// A local copy is stripped, so every request keeps the scheme the host was given with.
		String vpHost = this.vpHost;

		if (vpHost.startsWith("https://")) {
			vpHost = vpHost.replace("https://", "");
			builder.scheme("https");
		} else {
			vpHost = vpHost.replace("http://", "");
			builder.scheme("http");
		}

		// Only one trailing slash is removed.
		if (vpHost.endsWith("/")) {
			vpHost = vpHost.substring(0, (vpHost.length() - 1));
		}

		// Taken as it is: authority() would encode the colon of a host:port.
		builder.encodedAuthority(vpHost);
		builder.path("/proxy/distributor/v2");
		builder.appendQueryParameter("rt", "vast_2.0");
		builder.appendQueryParameter("st", "0:0,3,4,10,20:1,32,33,34,35,36,37,91");
		builder.appendQueryParameter("pf", "ad_" + Build.VERSION.SDK_INT);
		builder.appendQueryParameter("cv", VERSION_2);
		builder.appendQueryParameter("m", Build.MODEL);

		if (!contentMetadata.getTags().isEmpty()) {
			builder.appendQueryParameter("t", TextUtils.join(",", contentMetadata.getTags()));
		}

		if (!contentMetadata.getFlags().isEmpty()) {
			builder.appendQueryParameter("f", TextUtils.join(",", contentMetadata.getFlags()));
		}

		// Category and content partner share the s parameter: with both set it reads
		// category,partner; with only one set it is that value alone.
		List<String> segmentList = new ArrayList<String>();
		if (contentMetadata.getCategory() != null) {
			segmentList.add(contentMetadata.getCategory());
		}

		if (contentMetadata.getContentPartner() != null) {
			segmentList.add(contentMetadata.getContentPartner());
		}

		if (!segmentList.isEmpty()) {
			builder.appendQueryParameter("s", TextUtils.join(",", segmentList));
		}

		if (contentMetadata.getContentForm() != null) {
			builder.appendQueryParameter("cf", contentMetadata.getContentForm());
		}

		if (contentMetadata.getContentId() != null) {
			builder.appendQueryParameter("ci", contentMetadata.getContentId());
		}

		if (contentMetadata.getDuration() > 0) {
			builder.appendQueryParameter("cd", String.valueOf(contentMetadata.getDuration()));
		}

		if (requestSettings.getHeight() > 0) {
			builder.appendQueryParameter("vht", String.valueOf(requestSettings.getHeight()));
		}

		if (requestSettings.getWidth() > 0) {
			builder.appendQueryParameter("vwt", String.valueOf(requestSettings.getWidth()));
		}

		if (requestSettings.getMaxBitRate() > 0) {
			builder.appendQueryParameter("vbw", String.valueOf(requestSettings.getMaxBitRate()));
		}

		// validate has already ensured exactly one non-null type, so index 0 exists.
		builder.appendQueryParameter("tt", requestSettings.getInsertionPointTypes().get(0));

		// For the playback-position type validate allows exactly one position; other types may
		// carry several, and these are still sent comma-joined.
		if (!requestSettings.getPlaybackPositions().isEmpty()) {
			builder.appendQueryParameter("bp", TextUtils.join(",", requestSettings.getPlaybackPositions()));
		}

		if (adRequestorSettings.getDeviceContainer() != null) {
			builder.appendQueryParameter("dcid", adRequestorSettings.getDeviceContainer());
		}

		if (adRequestorSettings.getPersistentId() != null) {
			builder.appendQueryParameter("pid", adRequestorSettings.getPersistentId());
		}

		// Append custom macro-parameters
		if (contentMetadata.getCustomParameters() != null) {
			// Keys that failed validate's character check are already gone; each remaining key
			// becomes a cp.-prefixed parameter, e.g. key genre with value drama gives
			// cp.genre=drama.
			for (Map.Entry<String, String> entry : contentMetadata.getCustomParameters().entrySet()) {
				builder.appendQueryParameter("cp." + entry.getKey(), entry.getValue());
			}
		}

		// A random UUID makes every URL distinct.
		builder.appendQueryParameter("rnd", String.valueOf(UUID.randomUUID()));

		return builder.build().toString();
	}

	/**
	 * Throws on the first hard error, and the order matters: later checks read values that earlier
	 * ones vouch for, such as get(0) after the size check. Oddities that are not fatal are only
	 * reported, and the request goes ahead. It also replaces the copy's custom-parameter map, so
	 * it must run before createDistributorUrl.
	 */
	private void validate(ContentMetadata contentMetadata, RequestSettings requestSettings) throws IllegalArgumentException {

		if (contentMetadata.getDuration() < 0) {
			throw new IllegalArgumentException("contentMetadata's duration cannot be set to negative value.");
		}

		// We clear all custom parameters that do not pass validation
		if (contentMetadata.getCustomParameters() != null) {
			// A key passes only if each character is a word character, dot, tilde or hyphen:
			// "a.b-c" passes, while "a b" fails on the space. Each failing key is dropped and
			// reported separately.
			Pattern pattern = Pattern.compile("[^\\w\\.~\\-]");
			HashMap<String, String> sanitizedHashMap = new HashMap<String, String>();

			for (Map.Entry<String, String> entry : contentMetadata.getCustomParameters().entrySet()) {
				if (!pattern.matcher(entry.getKey()).find()) {
					sanitizedHashMap.put(entry.getKey(), entry.getValue());
					Log.e("Validation", "Passed: " + entry.getKey());
				} else {
					Log.e("Validation", "Failed: " + entry.getKey());
					callOnInfo(REQUEST_INFO_INVALID_ARGUMENT, "Custom macro parameter key did not pass validation.");
				}
			}

			contentMetadata.setCustomParameters(sanitizedHashMap);
		}

		if (requestSettings.getHeight() < 0) {
			throw new IllegalArgumentException("requestSettings's height cannot be set to negative value.");
		} else if (requestSettings.getWidth() < 0) {
			throw new IllegalArgumentException("requestSettings's width cannot be set to negative value.");
		} else if (requestSettings.getMaxBitRate() < 0) {
			throw new IllegalArgumentException("requestSettings's max bit-rate cannot be set to negative value.");
		} else if (requestSettings.getInsertionPointTypes().size() != 1) {
			throw new IllegalArgumentException("When requestSettings is used as an argument for requestAds() it can have one and only one insertion point type.");
		} else if (requestSettings.getInsertionPointTypes().get(0) == null) {
			throw new IllegalArgumentException("When requestSettings is used as an argument for requestAds() the insertion point type cannot be null.");
		} else if (requestSettings.getInsertionPointTypes().get(0).equals(RequestSettings.INSERTION_POINT_TYPE_PLAYBACK_POSITION)) {

			if (requestSettings.getPlaybackPositions().size() != 1) {
				throw new IllegalArgumentException("When requestSettings is used as an argument for requestAds() it can have one and only one playback position.");
			} else {
				// A position equal to the duration passes silently. One above it, e.g. 120 with
				// duration 90, is only reported. With duration 0 (unset), every positive position
				// is reported.
				double playbackPos = requestSettings.getPlaybackPositions().get(0);

				if (playbackPos < 0) {
					throw new IllegalArgumentException("When requestSettings is used as an argument for requestAds() the playback position cannot be a negative number.");
				} else if (playbackPos > contentMetadata.getDuration()) {
					callOnInfo(REQUEST_INFO_INVALID_ARGUMENT, "It seems strange that requestSetting's playback position has a higher value than the contentMetadata's duration, but this is ignored");
				}
			}
		} else if (requestSettings.getPlaybackPositions().size() > 0) {
			callOnInfo(REQUEST_INFO_INVALID_ARGUMENT, "It seems strange that requestSettings has a playback position when the insertionPointTypes property is not set to INSERTION_POINT_TYPE_PLAYBACK_POSITION, but this is ignored.");
		}
	}
}
