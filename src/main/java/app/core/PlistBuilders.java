package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** Builders for the property-list values the AirPlay replies are made of. */
public final class PlistBuilders {
    private PlistBuilders() {
    }

    /** A dictionary of the given key/value pairs, in order. */
    public static CounterStore storeOf(ValuePair... entries) {
        LinkedHashMap<String, Value> values = new LinkedHashMap<>();
        for (ValuePair entry : entries) {
            values.put((String) entry.first, (Value) entry.second);
        }
        return new CounterStore(values);
    }

    public static CounterEntry counterOf(int value) {
        return new CounterEntry(value);
    }

    public static PlistString stringOf(String value) {
        return new PlistString(value);
    }

    public static PlistArray arrayOf(Value... items) {
        return new PlistArray(new ArrayList<>(Arrays.asList(items)));
    }
}
