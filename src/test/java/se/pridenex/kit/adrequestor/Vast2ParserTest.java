/*
 * Exercises the parser through TicketParser, which takes the ticket as a string. An empty VAST
 * gives no ads, a bare Wrapper keeps its defaults, and each malformed ticket must throw
 * VastException.
 */
package se.pridenex.kit.adrequestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Vast2ParserTest {

	@Test
	public void readsAnEmptyTicketAndAWrapperWithoutTimeout() throws Exception {
		TicketParser ticketParser = new TicketParser();
		assertEquals(0, ticketParser.parse("<VAST version=\"2.0\"></VAST>").size());

		Wrapper wrapper = (Wrapper) ticketParser.parse("<VAST version=\"2.0\"><Ad id=\"1\"><Wrapper></Wrapper></Ad></VAST>").get(0);
		// With no timeout attribute the default of 4.0 seconds stays.
		assertEquals(4.0, wrapper.getTimeout(), 0);
		assertNull(wrapper.getVastAdTagUri());
	}

	@Test
	public void rejectsWhatItCannotRead() throws Exception {
		// In order: an Ad with neither InLine nor Wrapper, a Duration with two parts instead of
		// three, and a timeout that is not a number.
		String[] tickets = {
			"<VAST version=\"2.0\"><Ad id=\"1\"></Ad></VAST>",
			"<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><Duration>1:02</Duration></Linear></Creative></Creatives></InLine></Ad></VAST>",
			"<VAST version=\"2.0\"><Ad><Wrapper timeout=\"soon\"></Wrapper></Ad></VAST>"
		};
		for (String ticket : tickets) {
			try {
				new TicketParser().parse(ticket);
				// Reached only when parse returns normally, which fails the test with the ticket
				// in the message.
				fail("read " + ticket);
			} catch (VastException expected) {
			}
		}
	}
}
