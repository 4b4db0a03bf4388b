package app.core;

import com.ralsatro.receiver.ui.BrowserCastActivity;

/**
 * Applies an access outcome on the main thread. Kind 1 (a check the screen asked for) tears the
 * room down on a network or server failure; kind 0 (a background renewal) keeps it running.
 */
public final class OutcomePost implements Runnable {
    public final BrowserCastActivity activity;
    public final AccessState outcome;
    public final int kind;

    public OutcomePost(BrowserCastActivity activity, AccessState outcome, int kind) {
        this.activity = activity;
        this.outcome = outcome;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!this.activity.destroyed) {
            this.activity.handleState(this.outcome, this.kind == 1);
        }
    }
}
