/*
 * Extends Ad with the third-party ticket URI and a timeout in seconds. The timeout defaults to the
 * HTTP request timeout divided by 1000.0, which the parser test reads as 4.0.
 */
package se.pridenex.kit.adrequestor;

import se.pridenex.kit.http.HttpRequestor;
import se.pridenex.kit.model.Ad;

/**
 * An ad whose creatives come from a 3rd party ticket at vastAdTagUri. TicketHandler fetches it
 * and merges it into this ad. There is no setter for the timeout: the parser writes it by
 * reflection on its name.
 */
public class Wrapper extends Ad {
	/**
	 * Stays null until the parser finds a VASTAdTagURI element; the merge test finds it null again
	 * after merging.
	 */
	private String vastAdTagUri;
	/** Seconds that the 3rd party requests of this wrapper may take in all. */
	private double timeout = HttpRequestor.DEFAULT_REQUEST_TIMEOUT / 1000.0;

	public Wrapper() {
		super();
	}

	public String getVastAdTagUri() {
		return vastAdTagUri;
	}

	public void setVastAdTagUri(String vastAdTagUri) {
		this.vastAdTagUri = vastAdTagUri;
	}

	public double getTimeout() {
		return timeout;
	}
}
