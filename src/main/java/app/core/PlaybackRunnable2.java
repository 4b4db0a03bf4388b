/*
 * Runs one deferred UI step for the media playback screen, chosen by the action code given at
 * construction. Codes 0 and 1 commit a pending local or directional seek. Codes 2 and 3 hide the
 * status once playback is ready, 4 restores keyboard focus to a control and 5 hides the controls
 * during playback. Any other code recomputes the video display size. All state is read from and
 * written back to the activity's fields, so the result depends on what they hold when run() is
 * called.
 */
package app.core;

import android.view.View;
import android.view.ViewParent;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

public final class PlaybackRunnable2 implements Runnable {
    public final MediaPlaybackActivity activity;
    /**
     * Chooses the branch in run(); values outside 0–5 take the display-size branch.
     */
    public final int action;

    public PlaybackRunnable2(MediaPlaybackActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MediaPlaybackActivity activity = this.activity;
        PlaybackState3 state;
        switch(this.action) {
            case 0 :
                Long target = activity.pendingStatusSeekMs;
                if (target != null) {
                    long targetMs = (long) target;
                    // The pending value is cleared before the player check, so a seek that finds
                    // the player not ready is dropped rather than kept for later.
                    activity.pendingStatusSeekMs = null;
                    Player player = activity.player;
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        AppLogger.info("MediaPlayback", "Committing local seek targetMs=" + targetMs);
                        activity.seekTo(player, targetMs);
                    }
                }

                return;
            case 1 :
                Long pendingTarget = activity.pendingSeekMs;
                if (pendingTarget != null) {
                    long targetMs = (long) pendingTarget;
                    // Cleared first, as in case 0, so each pending directional seek is committed
                    // at most once.
                    activity.pendingSeekMs = null;
                    Player player = activity.player;
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        AppLogger.info("MediaPlayback", "Committing directional seek targetMs=" + targetMs);
                        activity.seekTo(player, targetMs);
                    }
                }

                return;
            case 2 :
                InitialSeekState seek = activity.initialSeekState;
                boolean wasPending = seek.awaitingInitialSeek;
                // The flag is cleared on every run, but the status is hidden only if a seek was
                // still awaited and playback is READY.
                seek.awaitingInitialSeek = false;
                if (wasPending && activity.playbackState == PlaybackState3.READY) {
                    activity.hideStatus();
                }

                return;
            case 3 :
                if (activity.playbackState == PlaybackState3.READY) {
                    activity.hideStatus();
                }

                return;
            case 4 :
                // Focus is moved only while the controls are shown, the options are closed and
                // playback is READY or ENDED; on every path that returns normally, focusTarget
                // ends as NONE.
                if (activity.controlsVisible && !activity.optionsOpen) {
                    state = activity.playbackState;
                    if (state == PlaybackState3.READY || state == PlaybackState3.ENDED) {
                        int ordinal = activity.focusTarget.ordinal();
                        switch (ordinal) {
                            case 0 -> {
                                // No focus target; only reset below.
                            }
                            case 1 -> {
                                View seekBar = activity.seekBar;
                                if (seekBar == null) {
                                    MediaUtil.throwUninitialized("seekBar");
                                }

                                // The seek bar gets focus only if it is enabled and visible
                                // (visibility 0 is View.VISIBLE); otherwise focus falls back to
                                // the play/pause button.
                                if (seekBar.isEnabled()) {
                                    seekBar = activity.seekBar;
                                    if (seekBar == null) {
                                        MediaUtil.throwUninitialized("seekBar");
                                    }

                                    if (seekBar.getVisibility() == 0) {
                                        seekBar = activity.seekBar;
                                        if (seekBar == null) {
                                            MediaUtil.throwUninitialized("seekBar");
                                        }

                                        seekBar.requestFocus();
                                        // Reset here because this path returns before the shared
                                        // reset below.
                                        activity.focusTarget = SeekMode.NONE;
                                        return;
                                    }
                                }

                                View button = activity.playPauseButton;
                                if (button == null) {
                                    MediaUtil.throwUninitialized("playPauseButton");
                                }

                                button.requestFocus();
                            }
                            case 2 -> {
                                View button = activity.playPauseButton;
                                if (button == null) {
                                    MediaUtil.throwUninitialized("playPauseButton");
                                }

                                button.requestFocus();
                            }
                            // A focus target ordinal outside 0–2 throws, which leaves focusTarget
                            // unchanged.
                            default -> throw new UnhandledStateException();
                        }
                    }
                }

                activity.focusTarget = SeekMode.NONE;
                return;
            case 5 :
                Player player = activity.player;
                // Auto-hides the controls only while the player is actually playing in the READY
                // state with the options closed.
                if (player != null && player.isPlaying() && activity.playbackState == PlaybackState3.READY && !activity.optionsOpen) {
                    activity.setControlsVisible(false);
                }

                return;
            default :
                // Sizing is done here only in ORIGINAL aspect mode; other modes leave the view's
                // size alone.
                if (activity.aspectMode == ResizeMode.ORIGINAL) {
                    View playerView = activity.playerView;
                    if (playerView == null) {
                        MediaUtil.throwUninitialized("playerView");
                    }

                    ViewParent parent = playerView.getParent();
                    View container = parent instanceof View ? (View) parent : null;
                    VideoSize pendingInfo = activity.pendingInfo;
                    PlaybackDisplaySize frameSize;
                    // A null size is passed on when the view has no parent View, there is no
                    // pending video info, or any width or height is not positive.
                    if (container == null) {
                        frameSize = null;
                    } else {
                        PlaybackDisplaySize computed;
                        if (pendingInfo == null) {
                            computed = null;
                        } else {
                            int width = container.getWidth();
                            int height = container.getHeight();
                            if (pendingInfo.width <= 0 || pendingInfo.height <= 0 || width <= 0 || height <= 0) {
                                computed = null;
                            } else {
                                Float ratio = pendingInfo.pixelWidthHeightRatio;
                                // A ratio that is infinite, NaN or not positive is treated as
                                // square pixels (1.0).
                                if (Float.isInfinite(ratio.floatValue()) || Float.isNaN(ratio.floatValue()) || ratio <= 0.0F) {
                                    ratio = null;
                                }

                                // Fit the display size into the container without upscaling.
                                double displayWidth = (double) pendingInfo.width * (ratio != null ? (double) ratio.floatValue() : (double) 1.0F);
                                double displayHeight = (double) pendingInfo.height;
                                // The scale is capped at 1, so video is shrunk to fit but never
                                // enlarged. For example, 640x480 with a pixel ratio of 2 becomes
                                // 1280x480. In a 1920x1080 container the scale is min(1, 1.5,
                                // 2.25) = 1, so the size stays 1280x480.
                                double scale = Math.min((double) 1.0F, Math.min((double) width / displayWidth, (double) height / displayHeight));
                                // Rounded sizes are clamped into 1 to the container's width or
                                // height, so rounding can neither overflow the container nor
                                // produce zero.
                                computed = new PlaybackDisplaySize(Ranges.coerceIn(Preconditions.roundToInt(displayWidth * scale), 1, width), Ranges.coerceIn(Preconditions.roundToInt(displayHeight * scale), 1, height));
                            }
                        }

                        frameSize = computed;
                    }

                    activity.applyDisplaySize(frameSize);
                }

        }
    }
}
