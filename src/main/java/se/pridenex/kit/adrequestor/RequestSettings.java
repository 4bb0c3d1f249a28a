/*
 * Holds per-request options: video height, width, maximum bit rate, insertion point types and
 * playback positions. AdRequestor copies the settings, checks them and sends them as URL
 * parameters. A request needs exactly one insertion point type, and exactly one playback position
 * when that type is INSERTION_POINT_TYPE_PLAYBACK_POSITION. The copy constructor builds new lists
 * and treats null source lists as empty.
 */
package se.pridenex.kit.adrequestor;

import java.util.ArrayList;
import java.util.List;

public class RequestSettings {

	/**
	 * Codes sent as the tt parameter; a request must hold exactly one of them.
	 */
	public static final String INSERTION_POINT_TYPE_ON_SEEK = "s";
	public static final String INSERTION_POINT_TYPE_ON_PAUSE = "pa";
	public static final String INSERTION_POINT_TYPE_PLAYBACK_POSITION = "m";
	public static final String INSERTION_POINT_TYPE_ON_CONTENT_END = "po";
	public static final String INSERTION_POINT_TYPE_PLAYBACK_TIME = "o";
	public static final String INSERTION_POINT_TYPE_ON_BEFORE_CONTENT = "p";



	/**
	 * Zero means unset and is left out of the URL; negative values are rejected when requesting,
	 * as they are for width and maxBitRate.
	 */
	private int height;
	private int maxBitRate;
	/**
	 * Checked only for the playback-position type, where it must hold exactly one non-negative
	 * value.
	 */
	private List<Double> playbackPositions = new ArrayList<Double>();
	private List<String> insertionPointTypes = new ArrayList<String>();
	private int width;

	public RequestSettings(){

	}

	public RequestSettings(RequestSettings requestSettings) {

		height = requestSettings.height;
		maxBitRate = requestSettings.maxBitRate;

		if (requestSettings.playbackPositions != null) {
			for (Double position : requestSettings.playbackPositions) {
				playbackPositions.add(position);
			}
		}

		if (requestSettings.insertionPointTypes != null) {
			for (String insertion : requestSettings.insertionPointTypes) {
				insertionPointTypes.add(insertion);
			}
		}

		width = requestSettings.width;
	}

	public void addInsertionPointType(String insertionPointType) {
		insertionPointTypes.add(insertionPointType);
	}

	public void addPlaybackPosition(double playbackPosition) {
		playbackPositions.add(playbackPosition);
	}

	public int getHeight() {
		return height;
	}

	public List<String> getInsertionPointTypes() {
		return insertionPointTypes;
	}

	public int getMaxBitRate() {
		return maxBitRate;
	}

	public List<Double> getPlaybackPositions() {
		return playbackPositions;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setMaxBitRate(int maxBitRate) {
		this.maxBitRate = maxBitRate;
	}

	public void setInsertionPointTypes(List<String> insertionPointTypes) {
		this.insertionPointTypes = insertionPointTypes;
	}

	public void setPlaybackPositions(List<Double> playbackPositions) {
		this.playbackPositions = playbackPositions;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
