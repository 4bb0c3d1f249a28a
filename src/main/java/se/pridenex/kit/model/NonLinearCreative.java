/*
 * Non-linear creative holding size and resource data behind getters; Tracker skips clickThrough
 * tracking for any instance of this type, as it does for companions.
 */
package se.pridenex.kit.model;

public class NonLinearCreative extends Creative {
	/**
	 * Values meant for resourceType; nothing in this class checks that the field holds one of
	 * them.
	 */
	public final static String RESOURCE_TYPE_STATIC_RESOURCE = "StaticResource";
	public final static String RESOURCE_TYPE_IFRAME_RESOURCE = "IFrameResource";
	public final static String RESOURCE_TYPE_HTML_RESOURCE = "HTMLResource";
	private double width;
	private double height;
	private String resourceType;
	private String mimeType;
	private String resource;
	
	public NonLinearCreative() {
		super();
	}
	
	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public String getResource() {
		return resource;
	}
}
