/*
 * Base of every creative type. On construction it seeds one empty list per event key into the
 * trackingEvents map inherited from Trackable, and it holds the owning ad, which only the parser
 * writes. Subclass constructors call super(), so LinearCreative, NonLinearCreative and Companion
 * all start with the full key set.
 */
package se.pridenex.kit.model;

import java.util.ArrayList;

import se.pridenex.kit.tracker.Trackable;
import se.pridenex.kit.tracker.Tracker;

/**
 * There are no setters. The parser writes the parent field by reflection on its name.
 */
public class Creative extends Trackable {
	/**
	 * Every creative holds all of these keys, so that a 3rd party creative's tracking merges into
	 * its wrapper's and the Tracker's repeat keys are never missing. "4" is the repeated
	 * acceptInvitation, "10" the interaction and "91" the repeated creativeView.
	 */
	private static final String[] TRACKING_EVENT_KEYS = {
		Tracker.CREATIVE_TRACKING_EVENT_CREATIVE_VIEW,
		Tracker.CREATIVE_TRACKING_EVENT_CLICK_THROUGH,
		Tracker.CREATIVE_TRACKING_EVENT_START,
		Tracker.CREATIVE_TRACKING_EVENT_FIRST_QUARTILE,
		Tracker.CREATIVE_TRACKING_EVENT_MIDPOINT,
		Tracker.CREATIVE_TRACKING_EVENT_THIRD_QUARTILE,
		Tracker.CREATIVE_TRACKING_EVENT_COMPLETE,
		Tracker.CREATIVE_TRACKING_EVENT_CLOSE,
		Tracker.CREATIVE_TRACKING_EVENT_ACCEPT_INVITATION,
		Tracker.CREATIVE_TRACKING_EVENT_EXPAND,
		Tracker.CREATIVE_TRACKING_EVENT_COLLAPSE,
		Tracker.CREATIVE_TRACKING_EVENT_PAUSE,
		Tracker.CREATIVE_TRACKING_EVENT_RESUME,
		Tracker.CREATIVE_TRACKING_EVENT_FULLSCREEN,
		Tracker.CREATIVE_TRACKING_EVENT_MUTE,
		Tracker.CREATIVE_TRACKING_EVENT_UNMUTE,
		Tracker.CREATIVE_TRACKING_EVENT_REWIND,
		"4",
		"10",
		"91"
	};

	/** The ad this creative belongs to. */
	private Ad parent;

	public Creative() {
		super();
		// Each key gets its own ArrayList, so adding a URI under one event leaves the others
		// unchanged. Seeding runs after Trackable's field initializer has created the map.
		for (String key : TRACKING_EVENT_KEYS) {
			trackingEvents.put(key, new ArrayList<String>());
		}
	}

	public Ad getParent() {
		return parent;
	}
}
