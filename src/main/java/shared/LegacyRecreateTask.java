package shared;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import app.core.PlaybackSession;

/**
 * Builds the player again after a legacy DLNA seek released it. It does nothing once a newer LOAD
 * or command revision has arrived or the screen is closing; initializePlayer then resumes at the
 * pending recreate seek.
 */
public final class LegacyRecreateTask implements Runnable {
    public final MediaPlaybackActivity activity;
    public final long generation;
    public final long revision;
    public final PlaybackSession media;

    public LegacyRecreateTask(MediaPlaybackActivity activity, long generation, long revision, PlaybackSession media) {
        this.activity = activity;
        this.generation = generation;
        this.revision = revision;
        this.media = media;
    }

    @Override
    public final void run() {
        MediaPlaybackActivity activity = this.activity;
        if (activity.legacyRecreateTask == this) {
            activity.legacyRecreateTask = null;
        }
        if (activity.isFinishing() || activity.isDestroyed() || activity.loadGeneration != generation
                || activity.commandRevision != revision) {
            return;
        }
        activity.initializePlayerWhenSurfaceReady();
    }
}
