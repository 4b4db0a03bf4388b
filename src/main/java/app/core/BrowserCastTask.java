package app.core;

import com.ralsatro.receiver.ui.BrowserCastActivity;

/**
 * Kind 0 (off the main thread): renews runtime access while a room is open and posts the outcome
 * (OutcomePost kind 0); refreshing is cleared afterwards. Kind 2 (main thread): the session was
 * ended from outside, so the casting stops and the screen goes back to its room.
 */
public final class BrowserCastTask implements Runnable {
    public final BrowserCastActivity activity;
    public final int kind;

    public BrowserCastTask(BrowserCastActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BrowserCastActivity host = this.activity;
        if (this.kind == 0) {
            AccessState state;
            try {
                state = ReceiverAccessChecker.checkAccessStatus(host.getApplicationContext());
            } catch (Throwable e) {
                state = AccessState.SERVER_ERROR;
            }
            host.refreshing.set(false);
            if (!host.destroyed) {
                host.mainHandler.post(new OutcomePost(host, state, 0));
            }
            return;
        }
        if (!host.destroyed) {
            host.stopReceiver();
            host.refreshAuthorization(true);
        }
    }
}
