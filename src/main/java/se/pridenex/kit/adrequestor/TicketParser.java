/*
 * Turns a ticket string into ads: whitespace between tags, tabs and line breaks are removed, the
 * text is parsed into a DOM, and Vast2Parser reads the DOM. One DocumentBuilder is built in the
 * constructor and reused for every parse. External entities resolve to empty input.
 */
package se.pridenex.kit.adrequestor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pridenex.kit.model.Ad;

class TicketParser {

	public static final String PARSE_INFO_INVALID_TICKET = "invalidTicket";
	private DocumentBuilder parser;
	private Vast2Parser vast2Parser;

	public TicketParser() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);
		parser = dbf.newDocumentBuilder();
		// Never resolve external entities from the remote tickets
		parser.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		vast2Parser = new Vast2Parser();
	}

	public List<Ad> parse(String content) throws IOException, SAXException, VastException {
		// Remove spaces between tags and then remove tabs and line-breaks
		String corpus = content.replaceAll(">\\s+<", "><").replaceAll("[\\t\\n]+", "");

		// Example: "<a>\n  <b>" becomes "<a><b>"; tabs and line breaks inside text are removed
		// too, but spaces inside text stay. Parse errors surface as SAXException, which
		// TicketHandler reports as an invalid response.
		Document dom = parser.parse(new ByteArrayInputStream(corpus.getBytes()));
		return vast2Parser.parse(dom);
	}
}
