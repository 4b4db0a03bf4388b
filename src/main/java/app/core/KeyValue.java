package app.core;

/**
 * A {@link ValuePair} under the name some callers use.
 */
public final class KeyValue extends ValuePair {

    public KeyValue(Object first, Object second) {
        super(first, second);
    }
}
