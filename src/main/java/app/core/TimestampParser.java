package app.core;

import java.time.Instant;

/**
 * Reads the server's ISO-8601 UTC timestamps ("2026-09-20T12:00:00Z") as epoch milliseconds.
 */
public final class TimestampParser {
    private TimestampParser() {
    }

    /** Throws IllegalStateException for text that is not such a timestamp. */
    public static Long parse(String text) {
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Invalid timestamp: " + text, e);
        }
    }
}
