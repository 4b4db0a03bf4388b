package shared;

import app.core.PlaybackSession;
import app.core.PlaybackStatus;
import app.core.PlayerState;
import kotlin.jvm.functions.Function1;

/**
 * The status change a LOAD reports (kind 1): the new track is in transition from its start
 * position (reported in seconds), with no duration known yet.
 */
public final class SessionEvent implements Function1 {
    public final int kind;
    public final long positionMs;
    public final PlaybackSession media;

    public SessionEvent(int kind, long positionMs, PlaybackSession media) {
        this.kind = kind;
        this.positionMs = positionMs;
        this.media = media;
    }

    @Override
    public final Object invoke(Object obj) {
        PlaybackStatus status = (PlaybackStatus) obj;
        return status.copy(PlayerState.TRANSITIONING, media.uri, status.metadata, status.title, status.artist,
                Math.max(positionMs, 0L) / 1000L, 0L, status.volume, status.muted);
    }
}
