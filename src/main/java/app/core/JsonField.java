package app.core;

/**
 * A {@link ValuePair} under the name some callers use.
 */
public final class JsonField extends ValuePair {

    public JsonField(Object first, Object second) {
        super(first, second);
    }
}
