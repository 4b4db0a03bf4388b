package app.core;

import kotlin.jvm.functions.Function1;

/**
 * The status change of the progress poll: the current duration and position, given in
 * milliseconds and reported in seconds.
 */
public final class PlaybackProgress implements Function1 {
    public final long durationMs;
    public final long positionMs;

    public PlaybackProgress(long durationMs, long positionMs) {
        this.durationMs = durationMs;
        this.positionMs = positionMs;
    }

    @Override
    public final Object invoke(Object obj) {
        PlaybackStatus status = (PlaybackStatus) obj;
        MediaUtil.checkParameterNotNull(status, "it");
        return status.copy(status.state, status.trackUri, status.metadata, status.title, status.artist, positionMs / 1000L, durationMs / 1000L, status.volume, status.muted);
    }
}
