/*
 * Base for ads and creatives. It holds a map from event key to URI lists, which subclasses seed
 * and the parser fills, plus an id fixed at construction.
 */
package se.pridenex.kit.tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Something the Tracker sends tracking events for: an ad or a creative. Holds the tracking URIs
 * per event key, and a unique id that the Tracker blocks events on.
 */
public abstract class Trackable {
	/**
	 * Event key to tracking URIs. Subclasses seed the keys they support; the Tracker accepts only
	 * events present as keys.
	 */
	protected Map<String, List<String>> trackingEvents = new HashMap<String, List<String>>();
	/**
	 * A random UUID, so that the Tracker's block keys, the id followed by an event name, never
	 * run into those of another instance.
	 */
	private String uniqueId = UUID.randomUUID().toString();

	/**
	 * Returns the map field itself, so callers such as the parser add URIs in place.
	 */
	public Map<String, List<String>> getTrackingEvents() {
		return trackingEvents;
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
