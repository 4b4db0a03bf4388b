package app.core;

import android.view.View;

import com.ralsatro.receiver.ui.HelpActivity;

/**
 * Shows a help section's panel as soon as its tab gains focus; focus itself stays on the tab.
 */
public final class SectionFocusListener implements View.OnFocusChangeListener {
    public final HelpActivity activity;
    public final HelpSection section;
    public final int kind;

    public SectionFocusListener(HelpActivity activity, HelpSection section, int kind) {
        this.activity = activity;
        this.section = section;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.activity.showSection(this.section, false);
        }
    }
}
