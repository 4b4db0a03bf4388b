package app.core;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener of a scrolling panel (kind 0, the help content): D-pad down at the end of the
 * panel moves focus to the target below it. Other keys scroll as usual.
 */
public final class KeyListenerAdapter implements View.OnKeyListener {
    public final View scrollView;
    public final Activity activity;
    public final View target;
    public final int kind;

    public KeyListenerAdapter(View scrollView, Activity activity, View target, int kind) {
        this.scrollView = scrollView;
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || this.scrollView.canScrollVertically(1)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.target.requestFocus();
        }
        return true;
    }
}
