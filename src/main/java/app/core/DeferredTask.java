package app.core;

import com.ralsatro.receiver.ui.BrowserCastActivity;

/** Kind 1: after an expired room, checks access again, which opens a new room when allowed. */
public final class DeferredTask implements Runnable {
    public final BrowserCastActivity activity;
    public final int kind;

    public DeferredTask(BrowserCastActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!this.activity.destroyed && this.activity.resumed) {
            this.activity.refreshAuthorization(true);
        }
    }
}
