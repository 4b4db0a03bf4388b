package core;

import android.view.View;

import com.ralsatro.receiver.settings.SettingsActivity;

/**
 * Shows a category's section as soon as its tab gains focus; focus itself stays on the tab.
 */
public final class CategoryFocusListener implements View.OnFocusChangeListener {
    public final SettingsActivity activity;
    public final SettingsCategory category;
    public final int kind;

    public CategoryFocusListener(SettingsActivity activity, SettingsCategory category, int kind) {
        this.activity = activity;
        this.category = category;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.activity.showSection(this.category, false);
        }
    }
}
