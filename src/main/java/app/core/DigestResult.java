package app.core;

/**
 * The installed APK's SHA-256 computed in Java and by the native library; either is null when it
 * could not be made.
 */
public final class DigestResult {
    public final String sha256;
    public final String nativeDigest;

    public DigestResult(String sha256, String nativeDigest) {
        this.sha256 = sha256;
        this.nativeDigest = nativeDigest;
    }
}
