/*
 * Turns one received SSDP datagram into an SsdpMessage for a discovery search, or into null.
 */
package app.core;

import java.nio.charset.StandardCharsets;

public final class CheckUtil {
    private CheckUtil() {
    }

    /**
     * Parses an SSDP datagram. Only an M-SEARCH with MAN "ssdp:discover" and an ST header gives a
     * message; anything else (NOTIFY, responses, malformed text) gives null.
     */
    public static SsdpMessage parseSsdpMessage(int length, byte[] data) {
        // ISO-8859-1 maps every byte to one char, so any datagram decodes without error.
        String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        // Splits on LF with an optional CR before it, so both CRLF and bare LF lines work.
        String[] lines = text.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().toUpperCase(java.util.Locale.ROOT).startsWith("M-SEARCH * HTTP/1.1")) {
            return null;
        }
        String man = null;
        String st = null;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            // Lines with no colon, or one at the start, are skipped; a repeated MAN or ST keeps
            // its last value.
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("MAN")) {
                man = value;
            } else if (name.equalsIgnoreCase("ST")) {
                st = value;
            }
        }
        // Quotes are stripped, so the quoted form "ssdp:discover" matches; an empty ST is
        // rejected.
        if (man == null || !man.replace("\"", "").equalsIgnoreCase("ssdp:discover") || st == null || st.isEmpty()) {
            return null;
        }
        return new SsdpMessage(st);
    }
}
