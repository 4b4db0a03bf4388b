package app.core;

/**
 * A {@link ValuePair} under the name some callers use.
 */
public final class AudioSink extends ValuePair {

    public AudioSink(Object first, Object second) {
        super(first, second);
    }
}
