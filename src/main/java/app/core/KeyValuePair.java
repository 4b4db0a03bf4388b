package app.core;

/**
 * A {@link ValuePair} under the name some callers use.
 */
public final class KeyValuePair extends ValuePair {

    public KeyValuePair(Object first, Object second) {
        super(first, second);
    }
}
