package app.core;

import android.view.View;
import com.ralsatro.receiver.ui.WindowsStreamActivity;

/** Kind 3 hides the waiting text once the first H.264 frame is rendered. */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final WindowsStreamActivity activity;

    public RefreshTask(int kind, WindowsStreamActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.statusView != null) {
            this.activity.statusView.setVisibility(View.GONE);
        }
    }
}
