/*
 * Holds the values of a Linear element. duration and sequence stay 0, and clickThroughUri stays
 * null, when the ticket lacks them.
 */
package se.pridenex.kit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A video creative. There are no setters: the parser and the wrapper merge fill the fields by
 * reflection on these names.
 */
public class LinearCreative extends Creative {
	/** Seconds. */
	private double duration;
	private int sequence;
	private String clickThroughUri;
	/**
	 * Created empty and filled through the list that getMediaFiles returns.
	 */
	private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();

	public LinearCreative() {
		super();
	}

	public double getDuration() {
		return duration;
	}

	public int getSequence() {
		return sequence;
	}

	public String getClickThroughUri() {
		return clickThroughUri;
	}

	public List<MediaFile> getMediaFiles() {
		return mediaFiles;
	}
}
