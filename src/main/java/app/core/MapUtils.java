package app.core;

import java.util.Collections;
import java.util.Map;

/**
 * {@link Ranges} under the name some callers use, with the further names they call.
 */
public final class MapUtils extends Ranges {

    private MapUtils() {
    }

    /**
     * A map of the one key and value, that cannot change.
     */
    public static Map mapOf(String key, String value) {
        return Collections.singletonMap(key, value);
    }
}
