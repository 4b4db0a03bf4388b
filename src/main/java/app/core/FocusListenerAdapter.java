package app.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

/**
 * Focus listener chosen by kind: 0 closes the soft keyboard when an input field (target) loses
 * focus; 2 restarts the auto-hide timer of the playback controls (target is the
 * MediaPlaybackActivity) when a control gains focus.
 */
public final class FocusListenerAdapter implements View.OnFocusChangeListener {
    public final Object target;
    public final int kind;

    public FocusListenerAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0:
                if (!hasFocus) {
                    View field = (View) this.target;
                    InputMethodManager inputMethodManager = (InputMethodManager) field.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    }
                }
                return;
            default:
                if (hasFocus) {
                    ((MediaPlaybackActivity) this.target).scheduleAutoHide();
                }
                return;
        }
    }
}
