/*
 * A Callback that seeks its argument, cast to MainThreadPlayer, to the position fixed at
 * construction.
 */
package app.core;

public final class SeekConsumer implements Callback {
    public final long position;

    public SeekConsumer(long position) {
        this.position = position;
    }

    @Override // app.core.Callback
    public final void invoke(Object obj) {
        ((MainThreadPlayer) obj).seekTo(this.position);
    }
}
