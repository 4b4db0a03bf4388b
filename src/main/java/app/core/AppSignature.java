package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/**
 * The app's signing certificate: its SHA-256, and whether it is the release certificate.
 */
public final class AppSignature {
    /**
     * Lowercase hex SHA-256 of the release signing certificate. It is not part of this source, so
     * it stays blank and no certificate matches it.
     */
    public static final String RELEASE_CERTIFICATE_SHA256 = "";

    private AppSignature() {
    }

    /**
     * Lowercase hex SHA-256 of the one certificate the app is signed with; null when there is none,
     * more than one, or it cannot be read.
     */
    public static String certificateDigest(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) {
                    return null;
                }
                signatures = info.signingInfo.getSigningCertificateHistory();
            } else {
                signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length != 1) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder(64);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String currentSigningCertSha256(Context context) {
        return certificateDigest(context);
    }

    public static boolean verifySigningCertificate(Context context) {
        String digest = certificateDigest(context);
        return digest != null && !RELEASE_CERTIFICATE_SHA256.isEmpty() && RELEASE_CERTIFICATE_SHA256.equals(digest);
    }
}
