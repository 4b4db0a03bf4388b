package core;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener of the diagnostics log panel: D-pad down at the end of the log moves to the button
 * below, and D-pad left moves to the status panel. Other keys scroll as usual.
 */
public final class DpadFocusListener implements View.OnKeyListener {
    public final Activity activity;
    public final View below;
    public final View left;

    public DpadFocusListener(Activity activity, View below, View left) {
        this.activity = activity;
        this.below = below;
        this.left = left;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        View target;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            target = this.left;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !view.canScrollVertically(1)) {
            target = this.below;
        } else {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            target.requestFocus();
        }
        return true;
    }
}
