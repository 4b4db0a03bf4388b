/*
 * Reads the refresh rate through the activity's window manager whenever a display changes,
 * replaces implausible readings with a fallback, and writes the result to the shared
 * MirrorPlayback.targetFps, logging each update.
 */
package app.core;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.ralsatro.receiver.ui.ScreenMirrorActivity;

/**
 * Keeps MirrorPlayback.targetFps in step with the default display's refresh rate. Added and
 * removed displays are ignored.
 */
public final class DisplayRefreshListener implements DisplayManager.DisplayListener {
    public final ScreenMirrorActivity activity;

    public DisplayRefreshListener(ScreenMirrorActivity screenMirrorActivity) {
        this.activity = screenMirrorActivity;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        // Display id 0 is Display.DEFAULT_DISPLAY; changes to other displays are skipped.
        if (displayId != 0) {
            return;
        }
        Activity activity = this.activity;
        int instanceCount = Globals.DEFAULT_FLAGS;
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        MediaUtil.checkExpressionNotNull(defaultDisplay, "getDefaultDisplay(...)");
        float refreshRate = defaultDisplay.getRefreshRate();
        MirrorPlayback mirrorSettings = MirrorPlayback.INSTANCE;
        // Only plausible refresh rates are accepted; anything else falls back to 60 Hz.
        Float validRate = refreshRate;
        // NaN, infinities and rates outside 20 to 240 Hz inclusive are rejected.
        if (Float.isInfinite(refreshRate) || Float.isNaN(refreshRate) || !(20.0F <= refreshRate)
                || !(refreshRate <= 240.0F)) {
            validRate = null;
        }
        float refreshRateHz;
        if (validRate != null) {
            refreshRateHz = validRate;
        } else {
            refreshRateHz = 60.0F;
        }
        // Differences under 0.25 Hz leave targetFps and the log untouched: a reading of 59.94
        // against 60 changes nothing, while 120 against 60 updates and logs.
        if (!(Math.abs(refreshRateHz - MirrorPlayback.targetFps) < 0.25F)) {
            MirrorPlayback.targetFps = refreshRateHz;
            AppLogger logWriter = AppLog.INSTANCE;
            AppLog.info("MirrorPlayback", "Mirror display refresh rate updated refreshRateHz=" + refreshRateHz);
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
    }
}
