package app.core;

/**
 * A {@link ValuePair} under the name some callers use.
 */
public final class Header extends ValuePair {

    public Header(Object first, Object second) {
        super(first, second);
    }
}
