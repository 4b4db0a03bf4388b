package app.core;

/**
 * A {@link ValuePair} under the name some callers use.
 */
public final class ProtocolInfoPair extends ValuePair {

    public ProtocolInfoPair(Object first, Object second) {
        super(first, second);
    }
}
