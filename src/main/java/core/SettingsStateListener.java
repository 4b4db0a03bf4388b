package core;

import com.ralsatro.receiver.settings.SettingsActivity;

import app.core.StateListener;

/**
 * Redraws the settings screen when the receiver state changes. kind is the caller's code; the
 * settings screen passes 1.
 */
public final class SettingsStateListener implements StateListener {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsStateListener(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onStateChanged() {
        this.activity.refreshViews();
    }
}
