package app.core;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import shared.PendingRecreateSeek;

/**
 * Loads the media again after a transient startup error, at the position playback had reached.
 * It does nothing once a newer LOAD has arrived or other media is current. A fresh retry waits for
 * a new player, which resumes at the pending recreate seek.
 */
public final class PlaybackRetryTask implements Runnable {
    public final MediaPlaybackActivity activity;
    public final long generation;
    public final PlaybackSession media;
    public final boolean freshPlayer;
    public final long resumePositionMs;

    public PlaybackRetryTask(MediaPlaybackActivity activity, long generation, PlaybackSession media, boolean freshPlayer, long resumePositionMs) {
        this.activity = activity;
        this.generation = generation;
        this.media = media;
        this.freshPlayer = freshPlayer;
        this.resumePositionMs = resumePositionMs;
    }

    @Override
    public final void run() {
        MediaPlaybackActivity activity = this.activity;
        if (activity.pendingRetryTask == this) {
            activity.pendingRetryTask = null;
        }
        if (activity.loadGeneration != generation || !media.equals(activity.currentMedia)) {
            return;
        }
        if (freshPlayer || activity.player == null) {
            activity.pendingRecreateSeek = new PendingRecreateSeek(media, generation, resumePositionMs);
            activity.initializePlayerWhenSurfaceReady();
            return;
        }
        activity.load(media, resumePositionMs);
    }
}
