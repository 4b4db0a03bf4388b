/*
 * Turns D-pad left and right into -20 and +20 ms steps on the stored AV sync offset, passed to the
 * settings screen's setAvSyncOffset. Other keys are not consumed, so normal focus movement still
 * works.
 */
package core;

import android.view.KeyEvent;
import android.view.View;

import com.ralsatro.receiver.settings.SettingsActivity;

import app.core.CastingSettings;
import app.core.MediaUtil;

/**
 * D-pad left and right on the AirPlay AV sync item move the video 20 ms earlier or later.
 */
public final class AvSyncKeyListener implements View.OnKeyListener {
    public final SettingsActivity activity;

    public AvSyncKeyListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int step;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            step = -20;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            step = 20;
        } else {
            return false;
        }
        // The offset changes on key-down only, but the key-up is consumed too. Example: at an
        // offset of 40, one press of right gives 60.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            CastingSettings settings = this.activity.settings;
            // Missing settings fail through MediaUtil.throwUninitialized rather than being
            // skipped.
            if (settings == null) {
                MediaUtil.throwUninitialized("settings");
                throw null;
            }
            this.activity.setAvSyncOffset(settings.avSyncOffset + step);
        }
        return true;
    }
}
