/*
 * Decides whether playback may proceed by combining a lease check with an integrity and device
 * check. evaluate and allowsReceiving both just return isPlaybackReady.
 */
package app.core;

import android.os.SystemClock;

public final class PlaybackReadiness {
    public static final PlaybackReadiness INSTANCE = new PlaybackReadiness();

    public static boolean isPlaybackReady() {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean started = false;
        LicenseInfo licenseInfo;
        // Both clock readings are taken before the lock, and the lease is resolved while legalLock
        // is held.
        synchronized (CastNetUtils.legalLock) {
            kotlin.Pair resolveLeaseTime = CastNetUtils.resolveLeaseTime(currentTimeMillis, elapsedRealtime);
            licenseInfo = resolveLeaseTime != null ? (LicenseInfo) resolveLeaseTime.getFirst() : null;
        }
        if ((licenseInfo != null ? licenseInfo.licenseState : null) == LicenseState.STARTED) {
            started = true;
        }
        IntegrityReport currentReport = RuntimeIntegrity.session;
        boolean deviceAllowed;
        // The device filter runs only when a report exists and isValid returns false; in every
        // other case the result is false.
        if (currentReport == null || currentReport.isValid()) {
            deviceAllowed = false;
        } else {
            deviceAllowed = DeviceFilter.filter(DeviceRegistry.current()).isEmpty();
        }
        return deviceAllowed && started;
    }

    public static boolean evaluate() {
        return isPlaybackReady();
    }

    public static boolean allowsReceiving() {
        return isPlaybackReady();
    }
}
