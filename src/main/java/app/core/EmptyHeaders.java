/*
 * Serves one map with no entries; AbstractMap derives its lookups from the empty entry set and
 * rejects put.
 */
package app.core;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The shared empty, read-only header map. */
public final class EmptyHeaders extends AbstractMap<String, String> {
    public static final EmptyHeaders INSTANCE = new EmptyHeaders();
    /**
     * Same object as INSTANCE.
     */
    public static final EmptyHeaders EMPTY = INSTANCE;

    private EmptyHeaders() {
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return Collections.emptySet();
    }
}
