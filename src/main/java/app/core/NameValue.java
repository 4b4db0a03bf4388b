package app.core;

/**
 * A {@link ValuePair} under the name some callers use.
 */
public final class NameValue extends ValuePair {

    public NameValue(Object first, Object second) {
        super(first, second);
    }
}
