package app.core;

import android.os.SystemClock;

public final class PlaybackReadiness {
    public static final PlaybackReadiness INSTANCE = new PlaybackReadiness();

    /**
     * Ready only when the resolved lease is STARTED, Ranges.currentReport is non-null with
     * isValid() false, and the device filter returns nothing.
     */
    public static boolean isPlaybackReady() {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean started = false;
        LicenseInfo licenseInfo;
        // The lease is resolved under CastNetUtils.lock, using both wall-clock time and elapsed
        // time.
        synchronized (CastNetUtils.lock) {
            AudioSink resolveLeaseTime = CastNetUtils.resolveLeaseTime(currentTimeMillis, elapsedRealtime);
            licenseInfo = resolveLeaseTime != null ? (LicenseInfo) resolveLeaseTime.value : null;
        }
        if ((licenseInfo != null ? licenseInfo.licenseState : null) == LicenseState.STARTED) {
            started = true;
        }
        IntegrityReport currentReport = Ranges.currentReport;
        boolean deviceAllowed;
        if (currentReport == null || currentReport.isValid()) {
            deviceAllowed = false;
        } else {
            deviceAllowed = DeviceFilter.filter(DeviceRegistry.current()).isEmpty();
        }
        return deviceAllowed && started;
    }
}
