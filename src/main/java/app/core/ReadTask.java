/*
 * Callback that forwards stored progress details to a session listener. On accept it passes the
 * config's trackIndex and period, plus the sequence, sink and flags, to onProgress.
 */
package app.core;

import org.jetbrains.annotations.NotNull;

public final class ReadTask implements Callback {
    public final MirrorConfig config;

    public final Sequence sequence;

    public final Connection sink;

    public final int flags;

    public ReadTask(
            @NotNull final MirrorConfig config,
            @NotNull final Sequence sequence,
            @NotNull final Connection sink,
            int flags) {
        this.config = config;
        this.sequence = sequence;
        this.sink = sink;
        this.flags = flags;
    }

    /**
     * The argument must be a SessionEventListener. Any other type fails the cast with a
     * ClassCastException.
     */
    @Override
    public final void accept(Object obj) {
        ((SessionEventListener) obj)
                .onProgress(this.config.trackIndex, this.config.period, this.sequence, this.sink, this.flags);
    }
}
