package com.ralsatro.receiver.gpl;

import app.core.AppLogger;

/**
 * The app's bridge to its native library (runtime lease, installed-APK digest, ALAC decoding).
 * The library is loaded once; when it cannot be loaded, available is false and callers take their
 * unavailable paths: no lease is installed or allowed, no digest is made and no ALAC frame is
 * decoded.
 */
public final class GplNativeBridge {
    public static final String LIBRARY_NAME = "ralsatro_gpl";
    public static final boolean available;
    /** The same value as available, under the name Kotlin callers read. */
    public static final boolean isAvailable;

    static {
        boolean loaded;
        try {
            System.loadLibrary(LIBRARY_NAME);
            loaded = true;
        } catch (Throwable e) {
            AppLogger.warn("GplNativeBridge", "Native library unavailable: " + e.getClass().getSimpleName());
            loaded = false;
        }
        available = loaded;
        isAvailable = loaded;
    }

    private GplNativeBridge() {
    }

    /** Lowercase hex SHA-256 of the file, computed natively. */
    public static native String nativeSha256File(String path);

    public static native boolean nativeInstallRuntimeLease(long issuedAt, long expiresAt, long verifiedAt, long revision, String tokenDigest);

    public static native boolean nativeRuntimeLeaseAllows(long activeElapsedMs, long deviceNonce, String sessionToken);

    private static native void nativeClearRuntimeLease();

    /** 16-bit PCM for one ALAC frame. */
    public static native byte[] nativeDecodeAlacFrame(byte[] frame, byte[] alacConfig, int frameLength, int sampleSize);

    public static void clearRuntimeLease() {
        if (available) {
            nativeClearRuntimeLease();
        }
    }

    public static void releaseRuntimeLease() {
        clearRuntimeLease();
    }

    /** Drops everything the library holds for this process; the library itself stays loaded. */
    public static void release() {
        clearRuntimeLease();
    }
}
