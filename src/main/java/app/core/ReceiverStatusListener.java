package app.core;

import com.ralsatro.receiver.ui.BrowserCastActivity;

/**
 * The screen a browser-cast session reports its statuses to (ActionRunnable kind 9 shows them).
 */
public final class ReceiverStatusListener {
    public final BrowserCastActivity target;

    public ReceiverStatusListener(BrowserCastActivity target) {
        this.target = target;
    }
}
