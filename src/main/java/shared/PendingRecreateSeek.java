package shared;

import app.core.PlaybackSession;

/**
 * Where a recreated player resumes: the media, the load generation it belongs to and the
 * position in milliseconds.
 */
public final class PendingRecreateSeek {
    public final PlaybackSession media;
    public final long generation;
    public final long positionMs;

    public PendingRecreateSeek(PlaybackSession media, long generation, long positionMs) {
        this.media = media;
        this.generation = generation;
        this.positionMs = positionMs;
    }
}
