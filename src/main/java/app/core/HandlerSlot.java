/*
 * Holds a Handler and a Dispatcher2 callback that never change, plus a mutable armed flag that
 * starts false.
 */
package app.core;

import android.os.Handler;

public final class HandlerSlot {
    public final Handler handler;
    public final Dispatcher2 callback;
    public boolean armed;

    public HandlerSlot(Handler handler, Dispatcher2 callback) {
        this.handler = handler;
        this.callback = callback;
    }
}
