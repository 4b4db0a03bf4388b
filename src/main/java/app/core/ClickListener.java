package app.core;

import android.content.Intent;
import android.view.View;

import com.ralsatro.receiver.settings.AdvancedSettingsActivity;
import com.ralsatro.receiver.ui.BrowserCastActivity;

/**
 * Browser-cast screen buttons. Kind 0 opens the advanced settings (the signalling URL), kind 1
 * leaves the screen, kind 2 retries the access check.
 */
public final class ClickListener implements View.OnClickListener {
    public final BrowserCastActivity activity;
    public final int kind;

    public ClickListener(BrowserCastActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.startActivity(new Intent(this.activity, AdvancedSettingsActivity.class));
                return;
            case 1:
                this.activity.stopAndFinish();
                return;
            default:
                this.activity.refreshAuthorization(true);
        }
    }
}
