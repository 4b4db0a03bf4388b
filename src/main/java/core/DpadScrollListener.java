package core;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.ralsatro.receiver.R;

/**
 * Key listener of the diagnostics status panel (kind 2): D-pad right moves to the log panel, and
 * D-pad down at the end of the panel moves to the refresh button. Other keys scroll as usual.
 */
public final class DpadScrollListener implements View.OnKeyListener {
    public final View scrollView;
    public final Activity activity;
    public final int kind;

    public DpadScrollListener(View scrollView, Activity activity, int kind) {
        this.scrollView = scrollView;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int targetId;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            targetId = R.id.diagnostics_log_scroll;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !this.scrollView.canScrollVertically(1)) {
            targetId = R.id.action_diagnostics_refresh;
        } else {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.activity.findViewById(targetId).requestFocus();
        }
        return true;
    }
}
