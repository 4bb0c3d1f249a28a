/*
 * Ad data model with getters only: no setters exist, so values are put in by reflection, as
 * Tracker's inventory copy sets "id" and "trackingEvents" by field name; renaming those fields
 * breaks that copy. Tracker reads the inherited trackingEvents map to decide which events the ad
 * accepts.
 */
package se.pridenex.kit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pridenex.kit.tracker.Trackable;

public class Ad extends Trackable {
	public final static String AD_TYPE_SPOT_STANDARD = "spot_standard";
	public final static String AD_TYPE_SPOT_TAKEOVER = "spot_takeover";

	public static final String AD_TYPE_INVENTORY = "inventory";
	public static final String AD_VARIANT_NORMAL = "normal";
	public static final String AD_VARIANT_SPONSOR = "sponsor";

	private String id;
	private String customId;
	private String goalId;
	private String customGoalId;
	private String campaignId;
	private String customCampaignId;
	private String type;
	private String variant;
	/**
	 * The getters wrap these lists in unmodifiable views, so callers cannot add or remove entries
	 * through them.
	 */
	private List<Creative> creatives = new ArrayList<Creative>();
	private List<Companion> companions = new ArrayList<Companion>();

	public Ad() {
		super();
		// Seeds the impression key so that track(ad, "impression") passes Tracker's key check even
		// with no URIs, and "3", which a repeated impression sends.
		trackingEvents.put("impression", new ArrayList<String>());
		// Tracker's trackUris loops over the list for a key with no null check, so without this
		// entry a second impression would throw instead of sending nothing.
		trackingEvents.put("3", new ArrayList<String>());
	}
	public String getId() {
		return id;
	}
	public String getCustomId() {
		return customId;
	}
	public String getGoalId() {
		return goalId;
	}

	public String getCustomGoalId() {
		return customGoalId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public String getCustomCampaignId() {
		return customCampaignId;
	}
	public String getType() {
		return type;
	}
	public String getVariant() {
		return variant;
	}
	public List<Creative> getCreatives() {
		return Collections.unmodifiableList(creatives);
	}
	public List<Companion> getCompanions() {
		return Collections.unmodifiableList(companions);
	}

}
