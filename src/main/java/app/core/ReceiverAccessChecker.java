/*
 * Decides the app's AccessState in a fixed order. If legal consent is missing, the check ends at
 * once. Otherwise runtime integrity signals are gathered, and any blocking signal gives
 * INTEGRITY_FAILED. Only then is CastNetUtils asked for the access state, with thrown errors
 * mapped by refusalState. Signals cover the signing certificate, the debuggable flag, build tags
 * and type, registered devices and two SHA-256 digests of the installed APK, one from Java and one
 * from GplNativeBridge. The digest pair is cached in MediaUtil.cache under MediaUtil.lock, keyed
 * by APK path, length and modification time.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import com.ralsatro.receiver.gpl.GplNativeBridge;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public abstract class ReceiverAccessChecker {
    /**
     * ApiException codes that refusalState turns into ACCESS_SUSPENDED.
     */
    public static final Set<String> suspensionCodes = ActivityHelpers.setOf(new String[]{"BETA_ACCESS_SUSPENDED", "INSTALLATION_REVOKED"});
    /** The same set, under the name the start path reads. */
    public static final Set<String> states = suspensionCodes;

    /**
     * resolve and checkAccess add nothing of their own; both return checkAccessStatus(context).
     */
    public static AccessState resolve(Context context) {
        return checkAccessStatus(context);
    }

    public static AccessState checkAccess(Context context) {
        return checkAccessStatus(context);
    }

    public static AccessState checkAccessStatus(Context context) {
        MediaUtil.checkParameterNotNull(context, "context");
        Context applicationContext = context.getApplicationContext();
        MediaUtil.checkNotNullValue(applicationContext);
        // Consent is checked before any integrity work, so without acceptance neither the APK read
        // nor the remote lookup happens.
        if (!new LegalConsentStore(applicationContext.getApplicationContext()).hasAcceptance()) {
            return AccessState.LEGAL_CONSENT_REQUIRED;
        }
        Context appContext = applicationContext.getApplicationContext();
        // Insertion order is kept, so the logged signal list follows the order of the checks
        // below.
        LinkedHashSet signals = new LinkedHashSet();
        MediaUtil.checkNotNullValue(appContext);
        if (!AppSignature.verifySigningCertificate(appContext)) {
            signals.add(IntegritySignal.SIGNING_CERTIFICATE_MISMATCH);
        }
        // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE.
        if ((appContext.getApplicationInfo().flags & 2) != 0) {
            signals.add(IntegritySignal.APP_DEBUGGABLE);
        }
        String tags = Build.TAGS;
        // A null Build.TAGS is treated as empty so the substring test never sees null.
        if (StringExt.contains(tags == null ? "" : tags, "test-keys", true)) {
            signals.add(IntegritySignal.TEST_KEYS);
        }
        String buildType = Build.TYPE;
        if (StringMatcher.startsWith(buildType, "eng") || StringMatcher.startsWith(buildType, "userdebug")) {
            signals.add(IntegritySignal.DEBUG_SYSTEM_BUILD);
        }
        CollectionUtils.addAll(signals, DeviceRegistry.getRegisteredDevices());
        String sourceDir = appContext.getApplicationInfo().sourceDir;
        if (sourceDir == null) {
            sourceDir = "";
        }
        File file = new File(sourceDir);
        Object canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (Throwable th) {
            // Failure wraps a caught throwable in place of a value; each block below tests for it
            // and falls back to a default.
            canonicalPath = new Failure(th);
        }
        String absolutePath = file.getAbsolutePath();
        if (canonicalPath instanceof Failure) {
            // When canonicalisation fails the absolute path is used instead.
            canonicalPath = absolutePath;
        }
        String apkPath = (String) canonicalPath;
        Object lengthValue;
        try {
            lengthValue = file.length();
        } catch (Throwable th) {
            lengthValue = new Failure(th);
        }
        // A failed length or timestamp read becomes -1, which still serves as part of the cache
        // key.
        long length = ((Number) (lengthValue instanceof Failure ? -1L : lengthValue)).longValue();
        Object lastModifiedValue;
        try {
            lastModifiedValue = file.lastModified();
        } catch (Throwable th) {
            lastModifiedValue = new Failure(th);
        }
        long lastModified = ((Number) (lastModifiedValue instanceof Failure ? -1L : lastModifiedValue)).longValue();
        DigestResult digestResult = null;
        // Reuse the cached digests while the APK file is unchanged.
        synchronized (MediaUtil.lock) {
            CachedDigest cachedDigest = MediaUtil.cache;
            if (cachedDigest != null) {
                // Any difference in path, length or timestamp discards the entry; e.g. an APK
                // replaced at the same path with a new length forces a fresh digest.
                if (!cachedDigest.path.equals(apkPath) || cachedDigest.length != length || cachedDigest.lastModified != lastModified) {
                    cachedDigest = null;
                }
                if (cachedDigest != null) {
                    digestResult = cachedDigest.result;
                }
            }
        }
        if (digestResult == null) {
            Object digestValue;
            try {
                // A missing or empty file throws here; the outer catch turns that into a null
                // sha256 and later APK_DIGEST_UNAVAILABLE.
                if (!file.isFile() || file.length() <= 0L) {
                    throw new IllegalArgumentException("Installed APK is unavailable");
                }
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        // Reads in 8 KiB chunks until end of stream; a zero-length read is
                        // skipped.
                        int read = fileInputStream.read(buffer);
                        if (read < 0) {
                            break;
                        } else if (read > 0) {
                            messageDigest.update(buffer, 0, read);
                        }
                    }
                } catch (Throwable th) {
                    // On error the stream is closed with the pending throwable before it is
                    // rethrown to the outer catch; the success path closes it just below.
                    CloseUtils.closeFinally(fileInputStream, th);
                    throw th;
                }
                CloseUtils.closeFinally(fileInputStream, null);
                byte[] digestBytes = messageDigest.digest();
                MediaUtil.checkNotNullNamed(digestBytes, "digest(...)");
                digestValue = ByteArrays.joinToString(digestBytes, "", new ActionDispatcher(12));
            } catch (Throwable th) {
                digestValue = new Failure(th);
            }
            Object sha256Value = digestValue;
            if (digestValue instanceof Failure) {
                sha256Value = null;
            }
            String sha256 = (String) sha256Value;
            MediaUtil.checkNotNullValue(apkPath);
            String nativeResult = null;
            // The native digest is only attempted when the bridge reports itself available; a
            // throw leaves it null.
            if (GplNativeBridge.available) {
                Object nativeValue;
                try {
                    nativeValue = GplNativeBridge.nativeSha256File(apkPath);
                } catch (Throwable th) {
                    nativeValue = new Failure(th);
                }
                Object nativeDigestValue = nativeValue;
                if (nativeValue instanceof Failure) {
                    nativeDigestValue = null;
                }
                nativeResult = (String) nativeDigestValue;
            }
            String nativeDigest = null;
            // The native digest is only used when it passes the digest pattern check.
            if (nativeResult != null) {
                // Locale.ROOT keeps the lowercasing independent of the device locale before the
                // pattern test and the later equality check.
                String lowerCase = nativeResult.toLowerCase(Locale.ROOT);
                MediaUtil.checkNotNullNamed(lowerCase, "toLowerCase(...)");
                if (DeviceFilter.digestPattern.matches(lowerCase)) {
                    nativeDigest = lowerCase;
                }
            }
            // The result is cached even when one or both digests are null, so a failure is reused
            // until the APK's path, length or timestamp changes.
            digestResult = new DigestResult(sha256, nativeDigest);
            synchronized (MediaUtil.lock) {
                MediaUtil.cache = new CachedDigest(apkPath, length, lastModified, digestResult);
            }
        }
        if (digestResult.sha256 == null) {
            signals.add(IntegritySignal.APK_DIGEST_UNAVAILABLE);
        }
        String nativeDigest = digestResult.nativeDigest;
        if (nativeDigest == null) {
            signals.add(IntegritySignal.NATIVE_GUARD_UNAVAILABLE);
        } else {
            String sha256 = digestResult.sha256;
            // A mismatch is only flagged when both digests exist; a missing Java digest is
            // reported by APK_DIGEST_UNAVAILABLE alone.
            if (sha256 != null && !sha256.equals(nativeDigest)) {
                signals.add(IntegritySignal.APK_DIGEST_MISMATCH);
            }
        }
        String reportDigest = digestResult.sha256;
        // IntegrityReport always receives a digest string, a fixed placeholder when the Java
        // digest is null.
        IntegrityReport integrityReport = new IntegrityReport(reportDigest == null ? "0000000000000000000000000000000000000000000000000000000000000000" : reportDigest, signals);
        String packageName = applicationContext.getPackageName();
        MediaUtil.checkNotNullNamed(packageName, "getPackageName(...)");
        // blockingSignals feeds only the log line; the return decision below comes from
        // integrityReport.hasBlockingSignals().
        LinkedHashSet blockingSignals = DeviceFilter.filterBlocking(signals);
        if (!signals.isEmpty()) {
            // Logs only when at least one signal was raised.
            AppLogger.warn("ReceiverAuthorization", "Runtime integrity signals=" + DeviceFilter.describe(signals) + " blocking=" + DeviceFilter.describe(blockingSignals) + " sdk=" + Build.VERSION.SDK_INT);
        }
        if (integrityReport.hasBlockingSignals()) {
            return AccessState.INTEGRITY_FAILED;
        }
        Object accessResult;
        try {
            // Any throwable from the remote lookup is caught and mapped by refusalState rather
            // than propagated.
            accessResult = CastNetUtils.getDirectSalesAccessState(applicationContext, integrityReport);
        } catch (Throwable th) {
            accessResult = new Failure(th);
        }
        Throwable error = Results.exceptionOrNull(accessResult);
        if (error != null) {
            return refusalState(error);
        }
        return (AccessState) accessResult;
    }

    /**
     * The state a failed access request ends in. The checks run in order and the first match wins.
     * Any unmatched error means NETWORK_UNAVAILABLE.
     */
    public static AccessState refusalState(Throwable error) {
        // E.g. an ApiException with code INSTALLATION_REVOKED gives ACCESS_SUSPENDED, one with
        // LEGAL_ACCEPTANCE_REQUIRED gives LEGAL_CONSENT_REQUIRED, and one with any other code goes
        // on to the IllegalStateException test.
        return error instanceof IllegalSessionStateException ? AccessState.INTEGRITY_FAILED
                : error instanceof UnexpectedStateException ? AccessState.LEGAL_CONSENT_REQUIRED
                : (error instanceof ApiException) && "LEGAL_ACCEPTANCE_REQUIRED".equals(((ApiException) error).code) ? AccessState.LEGAL_CONSENT_REQUIRED
                : (error instanceof ApiException) && Lists.contains(suspensionCodes, ((ApiException) error).code) ? AccessState.ACCESS_SUSPENDED
                : error instanceof IllegalStateException ? AccessState.SERVER_ERROR
                : AccessState.NETWORK_UNAVAILABLE;
    }
}
