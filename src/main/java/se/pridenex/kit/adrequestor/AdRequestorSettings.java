/*
 * Holds the two optional values an AdRequestor adds to every request, dcid and pid. The copy
 * constructor takes both fields over, so later setters on the copy leave the source unchanged.
 */
package se.pridenex.kit.adrequestor;

/**
 * Settings of an AdRequestor, sent with each of its requests. Unset values are left out of the
 * request.
 */
public class AdRequestorSettings {

	/** Sent as dcid. */
	private String deviceContainer;
	/** Sent as pid. */
	private String persistentId;

	public AdRequestorSettings() {

	}

	public AdRequestorSettings(AdRequestorSettings adRequestorSettings) {
		deviceContainer = adRequestorSettings.deviceContainer;
		persistentId = adRequestorSettings.persistentId;
	}

	public String getDeviceContainer() {
		return deviceContainer;
	}

	public String getPersistentId() {
		return persistentId;
	}

	public void setDeviceContainer(String deviceContainer) {
		this.deviceContainer = deviceContainer;
	}

	public void setPersistentId(String persistentId) {
		this.persistentId = persistentId;
	}
}
