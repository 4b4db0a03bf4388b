package app.core;

import java.net.URI;

/**
 * The update a verified manifest describes: version, the oldest version still supported, whether
 * it is mandatory, where the APK is and its SHA-256 and size, the release notes and when the
 * manifest expires.
 */
public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final int minSupportedVersionCode;
    public final boolean mandatory;
    public final URI url;
    public final String sha256;
    public final long size;
    public final String releaseNotes;
    public final long expiresAt;

    public UpdateInfo(int versionCode, String versionName, int minSupportedVersionCode, boolean mandatory, URI url,
                      String sha256, long size, String releaseNotes, long expiresAt) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.mandatory = mandatory;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.releaseNotes = releaseNotes;
        this.expiresAt = expiresAt;
    }
}
