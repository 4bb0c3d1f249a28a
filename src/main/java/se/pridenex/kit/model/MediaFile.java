/*
 * Media file description with getters only and no setters or constructor arguments, so each field
 * keeps its default (null for strings, 0.0 for numbers) unless reflection sets it by field name.
 */
package se.pridenex.kit.model;

public class MediaFile {
	public static final String DELIVERY_METHOD_PROGRESSIVE = "progressive";
	public static final String DELIVERY_METHOD_STREAMING = "streaming";

	private String id;
	private double height;
	private double width;
	private String uri;
	private String mimeType;
	private String deliveryMethod;
	private double bitRate;

	public double getBitRate() {
		return bitRate;
	}
	public String getDeliveryMethod() {
		return deliveryMethod;
	}
	public double getHeight() {
		return height;
	}
	public String getId() {
		return id;
	}
	public String getMimeType() {
		return mimeType;
	}
	public String getUri() {
		return uri;
	}
	public double getWidth() {
		return width;
	}

}
