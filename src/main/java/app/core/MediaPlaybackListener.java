/*
 * Bridges Media3 player callbacks to MediaPlaybackActivity, turning state changes, errors, tracks,
 * metadata, video size, speed and first-frame events into activity fields, status messages,
 * control updates and reported events. Playback state drives a small machine on the activity
 * (BUFFERING, READY, ENDED, EMPTY, ERROR) that other callbacks consult; for example,
 * onIsPlayingChanged reports only in READY. Errors from DLNA sources may be retried on a timer,
 * counting attempts per error code, and onRenderedFirstFrame resets that count. Other errors are
 * classified and shown with a recovery action. Many callbacks are empty and ignore their events.
 */
package app.core;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.util.Locale;

import shared.BackBehavior;

public final class MediaPlaybackListener implements Player.Listener {
    public final MediaPlaybackActivity activity;

    public MediaPlaybackListener(MediaPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        MediaPlaybackActivity mediaActivity = this.activity;
        // State 3 is Player.STATE_READY; 4 is STATE_ENDED, 2 is STATE_BUFFERING and 1 is
        // STATE_IDLE, matching the branches below.
        if (state == 3) {
            // lastStateChangeAtMs is stamped when buffering starts, so this difference is the
            // buffering time. Resetting it to zero lets the next buffering spell start a new
            // measurement.
            if (mediaActivity.lastStateChangeAtMs > 0) {
                long bufferingMs = SystemClock.elapsedRealtime() - mediaActivity.lastStateChangeAtMs;
                Logger2 log = Log2.buffer;
                Log2.info("MediaPlayback", "Buffering ended durationMs=" + MapBuilder.g(bufferingMs, 0L));
                mediaActivity.lastStateChangeAtMs = 0L;
            }
            mediaActivity.playbackState = PlaybackState3.READY;
            Player player = mediaActivity.player;
            if (player != null) {
                boolean playWhenReady = player.getPlayWhenReady();
                boolean isPlaying = player.isPlaying();
                // playWhenReady reports PLAYING, and a stopped player that is not set to play
                // reports PAUSED_PLAYBACK. The remaining case, not set to play yet still playing,
                // reports nothing.
                PlayerState outcome = playWhenReady ? PlayerState.PLAYING : !isPlaying ? PlayerState.PAUSED_PLAYBACK : null;
                if (outcome != null) {
                    CallbackFunction notification = new CallbackFunction(3, outcome);
                    mediaActivity.reportEvent(notification);
                }
            }
            // While an initial seek is pending, the status stays up and seekAwaitTask is re-armed
            // 2 s out. Removing it first keeps at most one copy queued from here.
            if (mediaActivity.initialSeekState.awaitingInitialSeek) {
                Handler playbackHandler = mediaActivity.handler;
                PlaybackRunnable2 playbackRunnable = mediaActivity.seekAwaitTask;
                playbackHandler.removeCallbacks(playbackRunnable);
                mediaActivity.handler.postDelayed(mediaActivity.seekAwaitTask, 2000L);
            } else {
                mediaActivity.hideStatus();
            }
            mediaActivity.updateTechnicalInfo();
            mediaActivity.updateOptionButtons();
            Player player2 = mediaActivity.player;
            if (player2 != null) {
                mediaActivity.updateProgress(player2.getCurrentPosition(), MediaPlaybackActivity.sanitizeDuration(player2.getDuration()));
            }
            mediaActivity.updatePlayPauseButton();
            // The saved focus target is read and reset to NONE before use, so it is applied on one
            // READY only.
            SeekMode target = mediaActivity.lastFocusTarget;
            mediaActivity.lastFocusTarget = SeekMode.NONE;
            mediaActivity.showControls(target);
            // resumeAfterSeek forces playback on each READY until onIsPlayingChanged sees playback
            // start and clears it.
            if (mediaActivity.resumeAfterSeek) {
                Player player3 = mediaActivity.player;
                if (player3 != null) {
                    player3.setPlayWhenReady(true);
                    player3.play();
                }
            }
        } else if (state == 4) {
            mediaActivity.playbackState = PlaybackState3.ENDED;
            mediaActivity.reportEvent(new ByteFormatLambda(24));
            mediaActivity.showStatus(R.string.media_status_completed, R.string.media_status_completed_detail, false, false);
            // Once playback completes, the stop button is relabelled as a back action; a missing
            // view throws as an uninitialized property.
            TextView stopView = mediaActivity.stopButton;
            if (stopView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stopButton");
                throw null;
            }
            stopView.setText(R.string.media_action_back);
            // Controls come back only if the options panel is closed.
            mediaActivity.setControlsVisible(!mediaActivity.optionsOpen);
            // Progress updates stop once playback has ended, until the next item loads.
            mediaActivity.handler.removeCallbacks(mediaActivity.initialLoadTask);
            mediaActivity.updatePlayPauseButton();
        } else if (state != 2) {
            // Idle after a failure keeps ERROR, so the error screen is not replaced by EMPTY.
            if (state == 1 && mediaActivity.playbackState != PlaybackState3.ERROR) {
                mediaActivity.playbackState = PlaybackState3.EMPTY;
                mediaActivity.updatePlayPauseButton();
            }
        } else {
            // Only the first buffering callback stamps the start time. Repeats keep it until READY
            // or an error clears it.
            if (mediaActivity.lastStateChangeAtMs == 0) {
                mediaActivity.lastStateChangeAtMs = SystemClock.elapsedRealtime();
            }
            mediaActivity.playbackState = PlaybackState3.BUFFERING;
            ByteFormatLambda bufferingEvent = new ByteFormatLambda(25);
            mediaActivity.reportEvent(bufferingEvent);
            mediaActivity.showStatus(R.string.media_status_buffering, R.string.media_status_buffering_detail, true, false);
            mediaActivity.updatePlayPauseButton();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        String code = error.getErrorCodeName();
        MediaPlaybackActivity mediaActivity = this.activity;
        PlaybackSession media = mediaActivity.currentMedia;
        if (media != null) {
            // A new error code restarts the retry budget: unless StringPrefixes.j0 matches the
            // stored detail against this code, the code is saved and retryCount returns to zero.
            if (!StringPrefixes.j0(mediaActivity.lastErrorDetail, code)) {
                mediaActivity.lastErrorDetail = code;
                mediaActivity.retryCount = 0;
            }
            int attempt = mediaActivity.retryCount;
            Long retryDelay = null;
            // Only DLNA sources get a delayed retry for transient startup failures
            if (media.protocol.equalsIgnoreCase("DLNA")) {
                String upperCode = code.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCode, "toUpperCase(...)");
                // Switching on hashCode and confirming with equals picks the delay per code and
                // attempt. DECODER_INIT_FAILED gets 1200 ms and FAILED_RUNTIME_CHECK gets 900 ms,
                // on attempt 0 only; PARSING_CONTAINER_UNSUPPORTED gets 700 ms, then 1400 ms.
                // Example: a third container error has attempt 2, leaves retryDelay null and falls
                // through to the fatal path.
                switch (upperCode.hashCode()) {
                    case -2067791914:
                        retryDelay = (attempt == 0 && upperCode.equals("ERROR_CODE_DECODER_INIT_FAILED")) ? 1200L : null;
                        break;
                    case 657096109:
                        if (upperCode.equals("ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED")) {
                            if (attempt == 0) {
                                retryDelay = 700L;
                            } else if (attempt == 1) {
                                retryDelay = 1400L;
                            }
                        }
                        break;
                    case 1698998426:
                        retryDelay = (attempt == 0 && upperCode.equals("ERROR_CODE_FAILED_RUNTIME_CHECK")) ? 900L : null;
                        break;
                }
            }
            if (retryDelay != null) {
                long retryDelayMillis = retryDelay;
                // The load generation at scheduling time travels with the task, along with the
                // media, the fresh flag and the resume position.
                final long generation = mediaActivity.loadGeneration;
                // retryCount rises before the log line, so the logged attempt counts from 1.
                mediaActivity.retryCount++;
                mediaActivity.cancelRetry();
                String upperCode2 = code.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCode2, "toUpperCase(...)");
                // Runtime-check and decoder-init failures rebuild the player; container errors
                // retry on the existing one.
                boolean freshPlayerForRetry = upperCode2.equals("ERROR_CODE_FAILED_RUNTIME_CHECK") || upperCode2.equals("ERROR_CODE_DECODER_INIT_FAILED");
                Player player = mediaActivity.player;
                // The position is read before releasePlayer runs. With no player, or a negative
                // position, the retry resumes from startPositionMs.
                long r = player != null ? player.getCurrentPosition() : -1L;
                final long resumePositionMs = r >= 0 ? r : mediaActivity.startPositionMs;
                Logger2 log2 = Log2.buffer;
                Log2.warn("MediaPlayback", "Transient DLNA startup failure; retrying attempt=" + mediaActivity.retryCount + " delayMs=" + retryDelayMillis + " freshPlayer=" + freshPlayerForRetry + " code=" + code);
                if (freshPlayerForRetry) {
                    mediaActivity.releasePlayer();
                }
                mediaActivity.playbackState = PlaybackState3.BUFFERING;
                mediaActivity.showStatus(R.string.media_status_buffering, R.string.media_status_buffering_detail, true, false);
                final boolean fresh = freshPlayerForRetry;
                PlaybackRetryTask playbackRetryTask = new PlaybackRetryTask(mediaActivity, generation, media, fresh, resumePositionMs);
                mediaActivity.pendingRetryTask = playbackRetryTask;
                mediaActivity.handler.postDelayed(playbackRetryTask, retryDelayMillis);
                return;
            }
        }
        String upperCode3 = error.getErrorCodeName().toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCode3, "toUpperCase(...)");
        // Categories are tested in the order ACCESS, NETWORK, DECODER, FORMAT, else UNKNOWN, each
        // by StringExt.o0 against its tokens, so the first matching group wins. A code matching
        // both an HTTP and a PARSING token counts as NETWORK.
        ErrorCategory category = !StringExt.o0(upperCode3, "CLEARTEXT", false) && !StringExt.o0(upperCode3, "NO_PERMISSION", false) && !StringExt.o0(upperCode3, "FILE_NOT_FOUND", false) ? (StringExt.o0(upperCode3, "NETWORK", false) || StringExt.o0(upperCode3, "TIMEOUT", false) || StringExt.o0(upperCode3, "HTTP", false)) ? ErrorCategory.NETWORK : (StringExt.o0(upperCode3, "DECOD", false) || StringExt.o0(upperCode3, "AUDIO_TRACK", false)) ? ErrorCategory.DECODER : (StringExt.o0(upperCode3, "PARSING", false) || StringExt.o0(upperCode3, "FORMAT_UNSUPPORTED", false)) ? ErrorCategory.FORMAT : ErrorCategory.UNKNOWN : ErrorCategory.ACCESS;
        String errorCode = error.getErrorCodeName();
        mediaActivity.playbackState = PlaybackState3.ERROR;
        // Clearing the buffering stamp keeps a later READY from logging a buffering time that
        // spans the failure.
        mediaActivity.lastStateChangeAtMs = 0L;
        // NETWORK and UNKNOWN offer a retry, while ACCESS, FORMAT and DECODER send the user back;
        // the recovery button label follows this choice.
        switch (category) {
            case NETWORK:
                mediaActivity.backBehavior = BackBehavior.RETRY;
                break;
            case ACCESS:
            case FORMAT:
            case DECODER:
                mediaActivity.backBehavior = BackBehavior.GO_BACK;
                break;
            case UNKNOWN:
                mediaActivity.backBehavior = BackBehavior.RETRY;
                break;
        }
        mediaActivity.reportEvent(new ByteFormatLambda(23));
        Logger2 log3 = Log2.buffer;
        Log2.error("MediaPlayback", "Playback failed category=" + category + " code=" + errorCode);
        int msg;
        int detail;
        switch (category) {
            case NETWORK:
                msg = R.string.media_status_network_error;
                detail = R.string.media_status_network_error_detail;
                break;
            case ACCESS:
                msg = R.string.media_status_access_error;
                detail = R.string.media_status_access_error_detail;
                break;
            case FORMAT:
            case DECODER:
                msg = R.string.media_status_format_error;
                detail = R.string.media_status_format_error_detail;
                break;
            case UNKNOWN:
                msg = R.string.media_status_error;
                detail = R.string.media_status_error_detail;
                break;
            // Java needs this default for msg and detail to be definitely assigned, even though
            // every category is covered.
            default:
                throw new UnreachableException();
        }
        mediaActivity.showStatus(msg, detail, false, true);
        TextView textView = mediaActivity.recoveryButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recoveryButton");
            throw null;
        }
        textView.setText(mediaActivity.backBehavior == BackBehavior.RETRY ? R.string.media_action_retry : R.string.media_action_back);
        // Controls are hidden and focus moves to the recovery button, so it is the focused target
        // on the error screen.
        mediaActivity.setControlsVisible(false);
        View view = mediaActivity.recoveryButton;
        if (view != null) {
            view.requestFocus();
            mediaActivity.updatePlayPauseButton();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("recoveryButton");
            throw null;
        }
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        Intrinsics.checkNotNullParameter(tracks, "tracks");
        MediaPlaybackActivity mediaActivity = this.activity;
        mediaActivity.updateOptionButtons();
        mediaActivity.updateTechnicalInfo();
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Intrinsics.checkNotNullParameter(mediaMetadata, "mediaMetadata");
        MediaPlaybackActivity mediaActivity = this.activity;
        CharSequence charSequence = mediaMetadata.title;
        // A null title becomes an empty string before the StringExt.w0 test; when w0 holds, the
        // shown title is left as it was.
        String media = charSequence != null ? charSequence.toString() : null;
        if (media == null) {
            media = "";
        }
        if (StringExt.w0(media)) {
            return;
        }
        TextView textView = mediaActivity.titleView;
        if (textView != null) {
            textView.setText(MediaPlaybackActivity.sanitizeTitle(media));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("titleView");
            throw null;
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Intrinsics.checkNotNullParameter(videoSize, "videoSize");
        MediaPlaybackActivity mediaActivity = this.activity;
        mediaActivity.pendingInfo = videoSize;
        // Only ORIGINAL aspect mode is recomputed from the new size; other modes keep their
        // layout.
        if (mediaActivity.aspectMode == ResizeMode.ORIGINAL) {
            mediaActivity.applyAspectMode();
        }
        mediaActivity.updateTechnicalInfo();
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Intrinsics.checkNotNullParameter(playbackParameters, "playbackParameters");
        MediaPlaybackActivity mediaActivity = this.activity;
        // Speed is cached on the activity before the option buttons are refreshed.
        mediaActivity.playbackSpeed = playbackParameters.speed;
        mediaActivity.updateOptionButtons();
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        MediaPlaybackActivity mediaActivity = this.activity;
        if (isPlaying) {
            // Playback starting consumes resumeAfterSeek, so READY stops forcing play.
            mediaActivity.resumeAfterSeek = false;
        }
        // Play/pause changes are reported only in READY, not while buffering, ended, idle or
        // failed.
        if (mediaActivity.playbackState == PlaybackState3.READY) {
            mediaActivity.reportEvent(new VolumeCommand(1, isPlaying));
        }
        mediaActivity.updatePlayPauseButton();
    }

    @Override
    public final void onRenderedFirstFrame() {
        MediaPlaybackActivity mediaActivity = this.activity;
        // A rendered frame counts as success: the retry budget, the last error code and any
        // pending retry are cleared.
        mediaActivity.retryCount = 0;
        mediaActivity.lastErrorDetail = null;
        mediaActivity.cancelRetry();
        long j = mediaActivity.loadStartedAtMs;
        // Startup time is measured from loadStartedAtMs.
        long startupMs = SystemClock.elapsedRealtime() - j;
        long coerceAtLeast = MapBuilder.g(startupMs, 0L);
        Logger2 log = Log2.buffer;
        Log2.info("MediaPlayback", "First frame rendered startupMs=" + coerceAtLeast);
    }

    /**
     * Surface size changes need no action here.
     */
    @Override
    public final void onSurfaceSizeChanged(int width, int height) {
    }

    // region No-op Overrides
    @Override
    public final void onVolumeChanged(float volume) {
    }

    @Override
    public final void onEvents(Player player, Player.Events events) {
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public final void onIsLoadingChanged(boolean loading) {
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean enabled) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem item, int reason) {
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
    }

    @Override
    public final void onLoadingChanged(boolean loading) {
    }

    @Override
    public final void onPositionDiscontinuity(int reason) {
    }

    @Override
    public final void onRepeatModeChanged(int mode) {
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean enabled) {
    }

    @Override
    public final void onMetadata(Metadata metadata) {
    }

    @Override
    public final void onPlaylistMetadataChanged(MediaMetadata metadata) {
    }

    @Override
    public final void onSeekBackIncrementChanged(long increment) {
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int reason) {
    }

    @Override
    public final void onAudioSessionIdChanged(int sessionId) {
    }

    @Override
    public final void onSeekForwardIncrementChanged(long increment) {
    }

    /**
     * Play-when-ready and state changes arrive through onPlaybackStateChanged and
     * onIsPlayingChanged, so this combined callback does nothing.
     */
    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public final void onDeviceVolumeChanged(int volume, boolean isMuted) {
    }

    /**
     * Errors are handled in onPlayerError; this change notification is ignored.
     */
    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {
    }
    // endregion
}
