/*
 * Holds the content values for an ad request: strings, a duration, flag and tag lists, and custom
 * parameters that AdRequestor turns into URL parameters. The list and map fields start empty. The
 * copy constructor fills new collections from the source and treats null source collections as
 * empty. This lets AdRequestor call isEmpty on its copy and swap the copy's map freely.
 */
package se.pridenex.kit.adrequestor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentMetadata {

	/**
	 * Suggested values for contentForm; the setter accepts any string.
	 */
	public static final String CONTENT_FORM_SHORT_FORM = "short_form";
	public static final String CONTENT_FORM_LONG_FORM = "long_form";


	private String category;
	private String contentForm;
	private String contentId;
	private String contentPartner;
	/**
	 * Zero means unset, and AdRequestor then sends no cd parameter; negative values are rejected
	 * when requesting.
	 */
	private double duration;
	private List<String> flags = new ArrayList<String>();
	private List<String> tags = new ArrayList<String>();
	/**
	 * Each key is sent as cp.<key>; keys containing characters other than word characters, dot,
	 * tilde or hyphen are dropped before sending.
	 */
	private HashMap<String, String> customParameters = new HashMap<String, String>();

	public ContentMetadata(){

	}

	/**
	 * Strings are shared with the source, but the lists and the map are new, so adding to one
	 * object never changes the other.
	 */
	public ContentMetadata(ContentMetadata contentMetadata) {

		category = contentMetadata.getCategory();
		contentForm = contentMetadata.getContentForm();
		contentId = contentMetadata.getContentId();
		contentPartner = contentMetadata.getContentPartner();
		duration = contentMetadata.getDuration();

		if (contentMetadata.flags != null) {
			for (String flag : contentMetadata.flags) {
				this.flags.add(flag);
			}
		}

		if (contentMetadata.tags != null) {
			for (String tag : contentMetadata.tags) {
				this.tags.add(tag);
			}
		}

		if (contentMetadata.customParameters != null) {
			for (Map.Entry<String, String> entry : contentMetadata.customParameters.entrySet()) {
				this.customParameters.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void addFlag(String flag) {
		flags.add(flag);
	}

	public void addFlags(List<String> flags) {
		this.flags.addAll(flags);
	}

	public void addTag(String tag) {
		tags.add(tag);
	}

	public void addTags(List<String> tags) {
		this.tags.addAll(tags);
	}

	public String getCategory() {
		return category;
	}

	public String getContentForm() {
		return contentForm;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentPartner() {
		return contentPartner;
	}

	public double getDuration() {
		return duration;
	}

	/**
	 * Returns the live list, so changes made through it alter this object.
	 */
	public List<String> getFlags() {
		return flags;
	}

	public List<String> getTags() {
		return tags;
	}

	public HashMap<String, String> getCustomParameters() {
		return customParameters;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setContentForm(String contentForm) {
		this.contentForm = contentForm;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setContentPartner(String contentPartner) {
		this.contentPartner = contentPartner;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	/**
	 * Stores the given list itself, so later changes to it show here.
	 */
	public void setFlags(List<String> flags) {
		this.flags = flags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setCustomParameters(HashMap<String, String> customParameters) {
		this.customParameters = customParameters;
	}
}
