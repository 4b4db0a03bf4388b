package app.core;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The browser-cast screen's endpoint rule: wss only, and the sender page on the same host. */
public class ParsedUrlTest {
    @Test
    public void wssEndpointGivesTheSenderPageAndOtherSchemesAreRefused() {
        ParsedUrl parsed = ParsedUrl.parse("wss://relay.example:8443/ws?app=tv");
        assertEquals("wss://relay.example:8443/ws?app=tv", parsed.endpoint);
        assertEquals("https://relay.example:8443/", parsed.senderUrl);

        assertNull(ParsedUrl.parse("ws://relay.example/ws"));
        assertNull(ParsedUrl.parse("wss:///ws"));
        assertNull(ParsedUrl.parse(null));
    }
}
