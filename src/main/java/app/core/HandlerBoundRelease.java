/*
 * Routes release through the host stream's Handler by passing Constants.runOnHandler a task bound
 * to this object, instead of doing the work in place on the caller's thread.
 */
package app.core;

import android.os.Handler;

public final class HandlerBoundRelease implements Releasable {
    public final Stream host;
    public final ReleaseListener listener;
    public ReleaseCallback callback;
    public boolean released;

    public HandlerBoundRelease(Stream host, ReleaseListener listener) {
        this.host = host;
        this.listener = listener;
    }

    @Override
    public final void release() {
        Stream host = this.host;
        Handler handler = host.handler;
        // getClass() throws a NullPointerException at once when the stream has no handler.
        handler.getClass();
        Constants.runOnHandler(handler, new TaskRunner2(7, this));
    }
}
