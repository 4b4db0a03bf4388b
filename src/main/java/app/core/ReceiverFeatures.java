package app.core;

/**
 * Receivers this build ships with.
 */
public final class ReceiverFeatures {
    public static final boolean miracastSupported = true;

    private ReceiverFeatures() {
    }
}
