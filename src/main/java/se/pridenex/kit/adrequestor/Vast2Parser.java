/*
 * Turns a parsed DOM document into Ad and Wrapper objects. parse checks the root, then parseAd
 * reads each direct Ad child: its InLine or Wrapper body, its impressions, its ad-level tracking
 * and its creatives, with help from parseLinear and parseNonLinear. Every model field is written
 * by ReflectHelper.setPrivateField using the field's name as a string, so the compiler will not
 * catch a model field that is renamed. Tracking URIs go through addUri, which only fills lists
 * that the trackable already seeded. A number that fails to parse anywhere below parse surfaces as
 * one VastException from the catch in parse.
 */
package se.pridenex.kit.adrequestor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pridenex.kit.model.Ad;
import se.pridenex.kit.model.Companion;
import se.pridenex.kit.model.Creative;
import se.pridenex.kit.model.LinearCreative;
import se.pridenex.kit.model.MediaFile;
import se.pridenex.kit.model.NonLinearCreative;
import se.pridenex.kit.reflect.ReflectHelper;
import se.pridenex.kit.tracker.Trackable;

/**
 * Reads a VAST 2.0 ticket into ads, in document order. The model classes have no setters, so
 * their fields are filled by reflection on their names. Beyond VAST 2.0 it reads the pridenex
 * additions: the attributes of &lt;Ad&gt; (id, customId, goalId, customGoalId, campaignId,
 * customCampaignId, type and variant), the timeout of &lt;Wrapper&gt; in seconds, and
 * &lt;TrackingEvents&gt; at ad level, such as event "3", the repeated impression.
 */
class Vast2Parser {

	/** Attributes of &lt;Ad&gt;, each read into the Ad field of the same name. */
	private static final String[] AD_ATTRIBUTES = { "id", "customId", "goalId", "customGoalId", "campaignId", "customCampaignId", "type", "variant" };
	/** The elements a NonLinear may hold its resource in; the name becomes its resourceType. */
	private static final String[] RESOURCE_TYPES = { NonLinearCreative.RESOURCE_TYPE_STATIC_RESOURCE, NonLinearCreative.RESOURCE_TYPE_IFRAME_RESOURCE, NonLinearCreative.RESOURCE_TYPE_HTML_RESOURCE };

	/**
	 * Throws when the root is not VAST, an ad is neither InLine nor Wrapper, or a duration or
	 * number does not parse.
	 */
	public List<Ad> parse(Document document) throws VastException {
		Element vast = document.getDocumentElement();
		// The root is compared by tag name as written, so a namespace prefix on the root, or
		// different letter case, makes the check fail.
		if (!vast.getTagName().equals("VAST")) {
			throw new VastException("The root element is " + vast.getTagName() + ", not VAST.");
		}

		List<Ad> ads = new ArrayList<Ad>();
		// The catch covers every parseInt and parseDouble reached from parseAd, so a bad sequence,
		// bitrate or timeout ends the whole parse and no partial list is returned.
		try {
			for (Element adElement : children(vast, "Ad")) {
				ads.add(parseAd(adElement));
			}
		} catch (NumberFormatException nfe) {
			throw new VastException("A number does not parse: " + nfe.getMessage());
		}
		return ads;
	}

	private Ad parseAd(Element adElement) throws VastException {
		Ad ad;
		// InLine is tried first, so an Ad holding both bodies is read as InLine and its Wrapper is
		// ignored.
		Element body = child(adElement, "InLine");
		if (body != null) {
			ad = new Ad();
		} else {
			body = child(adElement, "Wrapper");
			if (body == null) {
				throw new VastException("Ad " + adElement.getAttribute("id") + " is neither InLine nor Wrapper.");
			}
			Wrapper wrapper = new Wrapper();
			Element vastAdTagUri = child(body, "VASTAdTagURI");
			// With no VASTAdTagURI element the wrapper keeps a null URI, as the parser test
			// checks.
			if (vastAdTagUri != null) {
				wrapper.setVastAdTagUri(text(vastAdTagUri));
			}
			// Without a timeout attribute the field keeps the default set in Wrapper.
			copyNumber(wrapper, "timeout", body, "timeout");
			ad = wrapper;
		}

		// Attributes missing from the Ad element leave those fields unset.
		for (String attribute : AD_ATTRIBUTES) {
			copyAttribute(ad, attribute, adElement, attribute);
		}
		// Impressions are read from the body, not from the Ad element, and are kept in document
		// order.
		for (Element impression : children(body, "Impression")) {
			addUri(ad, "impression", text(impression));
		}
		// child returns null when there is no TrackingEvents element, and parseTrackingEvents then
		// does nothing.
		parseTrackingEvents(ad, child(body, "TrackingEvents"));

		// Linear and non-linear creatives go into creatives, companions into companions, each in
		// document order.
		List<Creative> creatives = new ArrayList<Creative>();
		List<Companion> companions = new ArrayList<Companion>();
		Element creativesElement = child(body, "Creatives");
		if (creativesElement != null) {
			for (Element creativeElement : children(creativesElement, "Creative")) {
				Element linear = child(creativeElement, "Linear");
				// One Creative element may hold a Linear, NonLinearAds and CompanionAds together.
				// Each is checked on its own, so a single Creative can add several entries.
				if (linear != null) {
					creatives.add(parseLinear(ad, creativeElement, linear));
				}

				Element nonLinearAds = child(creativeElement, "NonLinearAds");
				if (nonLinearAds != null) {
					for (Element nonLinear : children(nonLinearAds, "NonLinear")) {
						creatives.add(parseNonLinear(ad, nonLinearAds, nonLinear));
					}
				}

				Element companionAds = child(creativeElement, "CompanionAds");
				if (companionAds != null) {
					for (Element companionElement : children(companionAds, "Companion")) {
						// A companion gets only its parent and the tracking from its own
						// TrackingEvents element.
						Companion companion = new Companion();
						ReflectHelper.setPrivateField(companion, "parent", ad);
						parseTrackingEvents(companion, child(companionElement, "TrackingEvents"));
						companions.add(companion);
					}
				}
			}
		}
		// Both lists are set at the end and replace the ad's lists as a whole; they are empty when
		// there is no Creatives element.
		ReflectHelper.setPrivateField(ad, "creatives", creatives);
		ReflectHelper.setPrivateField(ad, "companions", companions);
		return ad;
	}

	private LinearCreative parseLinear(Ad ad, Element creativeElement, Element linear) throws VastException {
		LinearCreative creative = new LinearCreative();
		ReflectHelper.setPrivateField(creative, "parent", ad);
		// Without the attribute, sequence stays 0. A non-integer value throws
		// NumberFormatException, which parse turns into VastException.
		if (creativeElement.hasAttribute("sequence")) {
			ReflectHelper.setPrivateField(creative, "sequence", Integer.parseInt(creativeElement.getAttribute("sequence")));
		}

		Element duration = child(linear, "Duration");
		if (duration != null) {
			ReflectHelper.setPrivateField(creative, "duration", seconds(text(duration)));
		}

		parseTrackingEvents(creative, child(linear, "TrackingEvents"));

		// ClickThrough is where a click leads; each ClickTracking is tracked as clickThrough.
		Element videoClicks = child(linear, "VideoClicks");
		if (videoClicks != null) {
			Element clickThrough = child(videoClicks, "ClickThrough");
			if (clickThrough != null) {
				ReflectHelper.setPrivateField(creative, "clickThroughUri", text(clickThrough));
			}
			// Each ClickTracking adds to the clickThrough list, which Creative always seeds, so
			// none of them are dropped.
			for (Element clickTracking : children(videoClicks, "ClickTracking")) {
				addUri(creative, "clickThrough", text(clickTracking));
			}
		}

		Element mediaFiles = child(linear, "MediaFiles");
		if (mediaFiles != null) {
			for (Element mediaFileElement : children(mediaFiles, "MediaFile")) {
				MediaFile mediaFile = new MediaFile();
				// XML attribute names differ from field names here: delivery goes to
				// deliveryMethod and type goes to mimeType.
				copyAttribute(mediaFile, "id", mediaFileElement, "id");
				copyAttribute(mediaFile, "deliveryMethod", mediaFileElement, "delivery");
				copyAttribute(mediaFile, "mimeType", mediaFileElement, "type");
				// bitrate goes to bitRate. Width, height and bitrate are stored as doubles, so 500
				// becomes 500.0.
				copyNumber(mediaFile, "bitRate", mediaFileElement, "bitrate");
				copyNumber(mediaFile, "width", mediaFileElement, "width");
				copyNumber(mediaFile, "height", mediaFileElement, "height");
				// The URI is the element's trimmed text, so whitespace around a CDATA section is
				// removed.
				ReflectHelper.setPrivateField(mediaFile, "uri", text(mediaFileElement));
				// getMediaFiles returns the creative's own list, so adding to it fills the
				// creative.
				creative.getMediaFiles().add(mediaFile);
			}
		}
		return creative;
	}

	/**
	 * The tracking of the NonLinearAds is given to each of its NonLinears, in lists of their own.
	 */
	private NonLinearCreative parseNonLinear(Ad ad, Element nonLinearAds, Element nonLinear) {
		NonLinearCreative creative = new NonLinearCreative();
		ReflectHelper.setPrivateField(creative, "parent", ad);
		copyNumber(creative, "width", nonLinear, "width");
		copyNumber(creative, "height", nonLinear, "height");
		// Each resource type is looked for in turn. When several are present, the last one in
		// RESOURCE_TYPES order overwrites the fields set by earlier ones.
		for (String resourceType : RESOURCE_TYPES) {
			Element resource = child(nonLinear, resourceType);
			if (resource != null) {
				ReflectHelper.setPrivateField(creative, "resourceType", resourceType);
				// The resource's creativeType attribute becomes the mimeType, as in image/png.
				copyAttribute(creative, "mimeType", resource, "creativeType");
				ReflectHelper.setPrivateField(creative, "resource", text(resource));
			}
		}
		// Tracking comes from the NonLinearAds parent, so NonLinears under one NonLinearAds get
		// equal URI lists.
		parseTrackingEvents(creative, child(nonLinearAds, "TrackingEvents"));
		return creative;
	}

	private void parseTrackingEvents(Trackable trackable, Element trackingEvents) {
		if (trackingEvents != null) {
			for (Element tracking : children(trackingEvents, "Tracking")) {
				addUri(trackable, tracking.getAttribute("event"), text(tracking));
			}
		}
	}

	/**
	 * A URI whose event is not a key of the trackable is dropped: the keys are the events that
	 * the Tracker sends for it.
	 */
	private void addUri(Trackable trackable, String event, String uri) {
		List<String> uris = trackable.getTrackingEvents().get(event);
		// For example, a Tracking with event bogus finds no list and is skipped; the map never
		// gains keys here.
		if (uris != null) {
			uris.add(uri);
		}
	}

	/**
	 * HH:MM:SS or HH:MM:SS.mmm in seconds, so "00:01:02.5" is 62.5.
	 */
	private double seconds(String duration) throws VastException {
		// For example, 02:00:10.25 splits into 02, 00 and 10.25, giving 7200 + 0 + 10.25 =
		// 7210.25. A value with two parts, such as 1:02, is rejected. A part that is not a number
		// throws NumberFormatException, which parse turns into VastException.
		String[] parts = duration.split(":");
		if (parts.length != 3) {
			throw new VastException("The duration " + duration + " is not HH:MM:SS.");
		}
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
	}

	/** Sets the field to the attribute's text, when the element has the attribute. */
	private void copyAttribute(Object target, String fieldName, Element element, String attribute) {
		// Checking hasAttribute first means a missing attribute leaves the field as it was.
		if (element.hasAttribute(attribute)) {
			ReflectHelper.setPrivateField(target, fieldName, element.getAttribute(attribute));
		}
	}

	/** Sets the double field to the attribute's number, when the element has the attribute. */
	private void copyNumber(Object target, String fieldName, Element element, String attribute) {
		if (element.hasAttribute(attribute)) {
			// Double.parseDouble throws NumberFormatException on text such as soon; the exception
			// is not caught here but in parse.
			ReflectHelper.setPrivateField(target, fieldName, Double.parseDouble(element.getAttribute(attribute)));
		}
	}

	/** The child elements of parent with the given name, in document order. */
	private List<Element> children(Element parent, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		// Only direct children are examined; text, comment and CDATA nodes are skipped by the node
		// type test.
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// getNodeName is the qualified name, so an element written with a namespace prefix
			// does not match.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/** The first child element of parent with the given name, or null. */
	private Element child(Element parent, String tagName) {
		List<Element> elements = children(parent, tagName);
		// When a name repeats, the later elements are ignored.
		return elements.isEmpty() ? null : elements.get(0);
	}

	/** The trimmed text, CDATA sections included. */
	private String text(Element element) {
		// getTextContent joins the text of all descendants, so any nested markup is flattened into
		// the result.
		return element.getTextContent().trim();
	}
}
