package app.core;

/**
 * Runs on the playback executor. Kind 1 (flush) and kind 2 (close) drop the decoder and the
 * AudioTrack and reset the sequence and sync state; close also resets the log counters.
 */
public final class FlushTask implements Runnable {
    public final RaopPlayback playback;
    public final int kind;

    public FlushTask(RaopPlayback playback, int kind) {
        this.playback = playback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        RaopPlayback playback = this.playback;
        playback.pendingCount = null;
        playback.timing.element = null;
        playback.releaseDecoder();
        playback.releaseAudioTrack();
        CastNetUtils.INSTANCE.resetSyncState();
        if (this.kind == 2) {
            playback.frameCount = 0L;
            playback.rejectedCount = 0L;
        }
    }
}
