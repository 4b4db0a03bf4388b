/*
 * Map of named values from which counts can be read.
 */
package app.core;

import java.util.LinkedHashMap;

public final class CounterStore extends Value {
    public final LinkedHashMap<String, Value> values;

    public CounterStore(LinkedHashMap<String, Value> values) {
        this.values = values;
    }

    /**
     * Returns the entry's value boxed as a Long, or null when the key is absent or maps to
     * something other than a CounterEntry.
     */
    public final Long getCount(String hash) {
        Object value = this.values.get(hash);
        CounterEntry counterEntry = value instanceof CounterEntry ? (CounterEntry) value : null;
        if (counterEntry != null) {
            return Long.valueOf(counterEntry.value);
        }
        return null;
    }
}
