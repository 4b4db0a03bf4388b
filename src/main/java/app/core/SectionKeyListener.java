package app.core;

import android.view.KeyEvent;
import android.view.View;

import com.ralsatro.receiver.ui.HelpActivity;

/**
 * D-pad right on a help tab shows its panel and moves focus into the content. Other keys are not
 * consumed.
 */
public final class SectionKeyListener implements View.OnKeyListener {
    public final HelpActivity activity;
    public final HelpSection section;
    public final int kind;

    public SectionKeyListener(HelpActivity activity, HelpSection section, int kind) {
        this.activity = activity;
        this.section = section;
        this.kind = kind;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        // Acts on key-down only; the matching key-up is consumed too so focus moves once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.activity.showSection(this.section, true);
        }
        return true;
    }
}
