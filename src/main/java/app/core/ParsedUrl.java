package app.core;

import java.net.URI;

/**
 * A browser-cast signalling endpoint (wss only, as CertChainCleaner.parseSignalingUrl accepts it)
 * and the sender page's address on the same host.
 */
public final class ParsedUrl {
    public final String endpoint;
    public final String senderUrl;

    public ParsedUrl(String endpoint, String senderUrl) {
        this.endpoint = endpoint;
        this.senderUrl = senderUrl;
    }

    /** Null for a missing, non-wss or malformed URL. */
    public static ParsedUrl parse(String text) {
        if (text == null) {
            return null;
        }
        SignalingUrl url = CertChainCleaner.parseSignalingUrl(text);
        if (url == null) {
            return null;
        }
        return new ParsedUrl(url.value, "https://" + URI.create(url.value).getRawAuthority() + "/");
    }
}
