package app.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Checks of addresses the receiver connects to over TLS.
 */
public final class CertChainCleaner {

    private CertChainCleaner() {
    }

    /**
     * Accepts only an absolute wss:// URL with a host; the value keeps its authority, path and
     * query, with the scheme in lower case and any fragment dropped. Anything else gives null.
     */
    public static SignalingUrl parseSignalingUrl(String text) {
        URI uri;
        try {
            uri = new URI(text.trim());
        } catch (URISyntaxException e) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.toLowerCase(Locale.ROOT).equals("wss") || uri.getHost() == null) {
            return null;
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return new SignalingUrl("wss://" + uri.getRawAuthority() + path + query);
    }
}
