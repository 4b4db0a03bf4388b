package core;

import android.view.KeyEvent;
import android.view.View;

import com.ralsatro.receiver.settings.SettingsActivity;

/**
 * D-pad right on a category tab opens its section and moves focus to the first enabled item.
 * Other keys are not consumed.
 */
public final class CategoryKeyListener implements View.OnKeyListener {
    public final SettingsActivity activity;
    public final SettingsCategory category;
    public final int kind;

    public CategoryKeyListener(SettingsActivity activity, SettingsCategory category, int kind) {
        this.activity = activity;
        this.category = category;
        this.kind = kind;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        // Acts on key-down only; the matching key-up is consumed too so focus moves once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.activity.showSection(this.category, true);
        }
        return true;
    }
}
