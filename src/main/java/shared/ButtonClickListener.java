package shared;

import android.view.View;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import app.core.ResizeMode;

/**
 * Clicks on the playback screen's buttons, by kind: 0 aspect, 1 speed, 2 quality, 3 audio track,
 * 4 rewind, 5 subtitles, 6 close options, 7 play/pause, 8 forward, 9 options, 10 stop,
 * 11 the recovery button after an error.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private static final float[] SPEEDS = {0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 2.0F};

    public final MediaPlaybackActivity activity;
    public final int kind;

    public ButtonClickListener(MediaPlaybackActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        MediaPlaybackActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // Original, fit, fill, zoom, then back to original.
                ResizeMode[] modes = ResizeMode.values();
                activity.aspectMode = modes[(activity.aspectMode.ordinal() + 1) % modes.length];
                activity.applyAspectMode();
                activity.updateOptionButtons();
                return;
            }
            case 1: {
                // The next speed after the current one; after 2.0 it starts again at 0.5.
                float next = SPEEDS[0];
                for (float speed : SPEEDS) {
                    if (speed > activity.playbackSpeed) {
                        next = speed;
                        break;
                    }
                }
                if (activity.player != null) {
                    activity.player.setPlaybackSpeed(next);
                }
                activity.playbackSpeed = next;
                activity.updateOptionButtons();
                return;
            }
            case 2:
                activity.cycleTrack(2);
                return;
            case 3:
                activity.cycleTrack(1);
                return;
            case 4:
                activity.seekBy(-10000L);
                return;
            case 5:
                activity.cycleTrack(3);
                return;
            case 6:
                activity.hideOptions();
                return;
            case 7:
                activity.togglePlayPause();
                return;
            case 8:
                activity.seekBy(10000L);
                return;
            case 9:
                activity.showOptions();
                return;
            case 10:
                activity.stopPlayback();
                return;
            default:
                // Retry loads the current media again from where it stopped; otherwise the
                // screen is left.
                if (activity.backBehavior == BackBehavior.RETRY && activity.currentMedia != null && activity.player != null) {
                    activity.retryCount = 0;
                    activity.load(activity.currentMedia, activity.startPositionMs);
                } else {
                    activity.stopPlayback();
                }
                return;
        }
    }
}
