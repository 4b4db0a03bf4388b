package app.core;

/**
 * One finding of the local integrity check. Blocking findings stop the access check before any
 * server call; the others are only reported to the licence server.
 */
public enum IntegritySignal {
    SIGNING_CERTIFICATE_MISMATCH(true),
    APP_DEBUGGABLE(false),
    TEST_KEYS(false),
    DEBUG_SYSTEM_BUILD(false),
    SU_BINARY_PRESENT(true),
    APK_DIGEST_UNAVAILABLE(false),
    NATIVE_GUARD_UNAVAILABLE(false),
    APK_DIGEST_MISMATCH(true);

    public final boolean blocking;

    IntegritySignal(boolean blocking) {
        this.blocking = blocking;
    }
}
