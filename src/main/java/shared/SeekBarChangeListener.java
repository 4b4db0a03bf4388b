/*
 * Turns user drags of the playback screen's seek bar into seeks on the activity's player. The
 * bar's progress is scaled into the player's duration, that position goes to seekTo, and it is
 * echoed to updateProgress straight away. The touch start and stop callbacks do nothing.
 */
package shared;

import android.widget.SeekBar;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

/**
 * Seeks when the user moves the seek bar. Changes the activity makes itself (updatingSeekBar) are
 * ignored.
 */
public final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final MediaPlaybackActivity activity;

    public SeekBarChangeListener(MediaPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MediaPlaybackActivity activity = this.activity;
        if (!fromUser || activity.updatingSeekBar || activity.player == null) {
            return;
        }
        long duration = MediaPlaybackActivity.sanitizeDuration(activity.player.getDuration());
        if (duration <= 0L || seekBar.getMax() <= 0) {
            return;
        }
        // Multiplying before dividing keeps integer precision, and the zero-max check above rules
        // out division by zero. For example, progress 250 of max 1000 on a 120000 ms duration
        // gives 30000 ms.
        long target = duration * progress / seekBar.getMax();
        activity.seekTo(activity.player, target);
        activity.updateProgress(target, duration);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
