package app.core;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.util.Locale;

/**
 * Forwards player callbacks to the activity and keeps its playbackState, status overlay and retry
 * counters in step. Only the state, error, track, metadata, size, speed, playing and first-frame
 * callbacks do any work.
 */
public final class MediaPlaybackListener implements PlayerListener {
    public final MediaPlaybackActivity activity;

    public MediaPlaybackListener(MediaPlaybackActivity activity) {
        this.activity = activity;
    }

    /**
     * State 3 becomes READY, 4 becomes ENDED, 2 becomes BUFFERING and 1 becomes EMPTY. Any other
     * value is ignored.
     */
    @Override
    public final void onPlaybackStateChanged(int state) {
        MediaPlaybackActivity mediaActivity = this.activity;
        if (state == 3) {
            // Buffering time is logged once and then cleared, so a READY that follows no new
            // buffering logs nothing.
            if (mediaActivity.bufferStartedRealtime > 0) {
                long bufferingMs = SystemClock.elapsedRealtime() - mediaActivity.bufferStartedRealtime;
                Logger2 log = Log2.buffer;
                Log2.info("MediaPlayback", "Buffering ended durationMs=" + MapBuilder.g(bufferingMs, 0L));
                mediaActivity.bufferStartedRealtime = 0L;
            }
            mediaActivity.playbackState = PlaybackState3.READY;
            Player player = mediaActivity.player;
            if (player != null) {
                boolean playWhenReady = player.H();
                boolean isPlaying = player.u();
                // playWhenReady takes priority. A player that is not playing logs PAUSED_PLAYBACK,
                // and one that plays without playWhenReady logs no event.
                PlayerState outcome = playWhenReady ? PlayerState.PLAYING : !isPlaying ? PlayerState.PAUSED_PLAYBACK : null;
                if (outcome != null) {
                    CallbackFunction notification = new CallbackFunction(3, outcome);
                    mediaActivity.logEvent(notification);
                }
            }
            if (mediaActivity.initialSeekState.pending) {
                Handler playbackHandler = mediaActivity.handler;
                PlaybackRunnable2 playbackRunnable = mediaActivity.seekAwaitTask;
                // Removing the task first keeps a single queued copy of seekAwaitTask. Each READY
                // while the initial seek is pending pushes it another 2000 ms out.
                playbackHandler.removeCallbacks(playbackRunnable);
                mediaActivity.handler.postDelayed(mediaActivity.seekAwaitTask, 2000L);
            } else {
                mediaActivity.hideStatus();
            }
            mediaActivity.updateTechnicalInfo();
            mediaActivity.updateButtonLabels();
            Player player2 = mediaActivity.player;
            if (player2 != null) {
                mediaActivity.updateProgress(player2.Y(), MediaPlaybackActivity.sanitizeDuration(player2.v0()));
            }
            mediaActivity.updatePlayPauseButton();
            // The focus target is used once: it is reset to NONE before showControls, so later
            // READY events get NONE.
            SeekMode target = mediaActivity.lastFocusTarget;
            mediaActivity.lastFocusTarget = SeekMode.NONE;
            mediaActivity.showControls(target);
            // onPlayingChanged clears wasPlaying as soon as playback runs, so this restart only
            // happens while playback has not yet resumed.
            if (mediaActivity.wasPlaying) {
                Player player3 = mediaActivity.player;
                if (player3 != null) {
                    player3.M0(true);
                    player3.W();
                }
            }
        } else if (state == 4) {
            mediaActivity.playbackState = PlaybackState3.ENDED;
            mediaActivity.logEvent(new ByteFormatLambda(24));
            mediaActivity.showStatus(R.string.media_status_completed, R.string.media_status_completed_detail, false, false);
            // A null stopButton throws UninitializedPropertyAccessException instead of being
            // skipped.
            TextView stopView = mediaActivity.stopButton;
            if (stopView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stopButton");
                throw null;
            }
            stopView.setText(R.string.media_action_back);
            // Locked controls stay hidden at the end of playback.
            mediaActivity.setControlsVisible(!mediaActivity.controlsLocked);
            // Progress updates stop once playback has ended.
            mediaActivity.handler.removeCallbacks(mediaActivity.progressTask);
            mediaActivity.updatePlayPauseButton();
        } else if (state != 2) {
            // An ERROR state survives the player going idle, so the error screen is not replaced
            // by EMPTY.
            if (state == 1 && mediaActivity.playbackState != PlaybackState3.ERROR) {
                mediaActivity.playbackState = PlaybackState3.EMPTY;
                mediaActivity.updatePlayPauseButton();
            }
        } else {
            // Repeated BUFFERING reports keep the earliest start time, so the logged duration
            // covers the whole stall.
            if (mediaActivity.bufferStartedRealtime == 0) {
                mediaActivity.bufferStartedRealtime = SystemClock.elapsedRealtime();
            }
            mediaActivity.playbackState = PlaybackState3.BUFFERING;
            ByteFormatLambda bufferingEvent = new ByteFormatLambda(25);
            mediaActivity.logEvent(bufferingEvent);
            mediaActivity.showStatus(R.string.media_status_buffering, R.string.media_status_buffering_detail, true, false);
            mediaActivity.updatePlayPauseButton();
        }
    }

    /**
     * Some DLNA startup errors are retried after a delay. Every other error, and any error while
     * currentMedia is null, goes straight to the error screen.
     */
    @Override
    public final void onPlayerError(PlaybackError error) {
        String code = error.b();
        MediaPlaybackActivity mediaActivity = this.activity;
        PlaybackSession media = mediaActivity.currentMedia;
        if (media != null) {
            // A code that j0 does not match against pendingSource restarts the attempt count, so
            // each distinct code gets its own retries.
            if (!StringPrefixes.j0(mediaActivity.pendingSource, code)) {
                mediaActivity.pendingSource = code;
                mediaActivity.loadAttempts = 0;
            }
            int attempt = mediaActivity.loadAttempts;
            Long retryDelay = null;
            // Only DLNA sources get a delayed retry for transient startup failures
            if (media.sourceType.equalsIgnoreCase("DLNA")) {
                String upperCode = code.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCode, "toUpperCase(...)");
                // Each hash case is confirmed with equals, so a different code with the same hash
                // gets no retry. The first DECODER_INIT_FAILED waits 1200 ms.
                // CONTAINER_UNSUPPORTED waits 700 ms, then 1400 ms. FAILED_RUNTIME_CHECK waits 900
                // ms. Any later attempt gets null and falls through to the error screen.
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
                final long generation = mediaActivity.loadGeneration;
                mediaActivity.loadAttempts++;
                // cancelPendingRetry runs while the earlier task is still in pendingRetryTask,
                // before that field is replaced below.
                mediaActivity.cancelPendingRetry();
                String upperCode2 = code.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCode2, "toUpperCase(...)");
                // Runtime-check and decoder-init failures retry on a new player. Container errors
                // reuse the current one.
                boolean freshPlayerForRetry = upperCode2.equals("ERROR_CODE_FAILED_RUNTIME_CHECK") || upperCode2.equals("ERROR_CODE_DECODER_INIT_FAILED");
                Player player = mediaActivity.player;
                // The position is read before releasePlayer runs. With no player, or a negative
                // position, the retry resumes from startPositionMs.
                long r = player != null ? player.Y() : -1L;
                final long resumePositionMs = r >= 0 ? r : mediaActivity.startPositionMs;
                Logger2 log2 = Log2.buffer;
                Log2.warn("MediaPlayback", "Transient DLNA startup failure; retrying attempt=" + mediaActivity.loadAttempts + " delayMs=" + retryDelayMillis + " freshPlayer=" + freshPlayerForRetry + " code=" + code);
                if (freshPlayerForRetry) {
                    mediaActivity.releasePlayer();
                }
                // During the delay the overlay shows buffering, not an error.
                mediaActivity.playbackState = PlaybackState3.BUFFERING;
                mediaActivity.showStatus(R.string.media_status_buffering, R.string.media_status_buffering_detail, true, false);
                final boolean fresh = freshPlayerForRetry;
                PlaybackRetryTask playbackRetryTask = new PlaybackRetryTask(mediaActivity, generation, media, fresh, resumePositionMs);
                mediaActivity.pendingRetryTask = playbackRetryTask;
                mediaActivity.handler.postDelayed(playbackRetryTask, retryDelayMillis);
                return;
            }
        }
        String upperCode3 = error.b().toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCode3, "toUpperCase(...)");
        // Tests run in a fixed order and the first match wins: ACCESS, then NETWORK, DECODER and
        // FORMAT, else UNKNOWN. A code that passes both the HTTP and the NO_PERMISSION test is
        // ACCESS.
        ErrorCategory category = !StringExt.o0(upperCode3, "CLEARTEXT", false) && !StringExt.o0(upperCode3, "NO_PERMISSION", false) && !StringExt.o0(upperCode3, "FILE_NOT_FOUND", false) ? (StringExt.o0(upperCode3, "NETWORK", false) || StringExt.o0(upperCode3, "TIMEOUT", false) || StringExt.o0(upperCode3, "HTTP", false)) ? ErrorCategory.NETWORK : (StringExt.o0(upperCode3, "DECOD", false) || StringExt.o0(upperCode3, "AUDIO_TRACK", false)) ? ErrorCategory.DECODER : (StringExt.o0(upperCode3, "PARSING", false) || StringExt.o0(upperCode3, "FORMAT_UNSUPPORTED", false)) ? ErrorCategory.FORMAT : ErrorCategory.UNKNOWN : ErrorCategory.ACCESS;
        String errorCode = error.b();
        mediaActivity.playbackState = PlaybackState3.ERROR;
        // Clearing the buffer start keeps a later READY from logging a stale buffering time.
        mediaActivity.bufferStartedRealtime = 0L;
        // Network and unknown failures offer a retry. Access, format and decoder failures only
        // offer going back.
        switch (category) {
            case NETWORK:
                mediaActivity.backBehavior = RecoveryAction.RETRY;
                break;
            case ACCESS:
            case FORMAT:
            case DECODER:
                mediaActivity.backBehavior = RecoveryAction.GO_BACK;
                break;
            case UNKNOWN:
                mediaActivity.backBehavior = RecoveryAction.RETRY;
                break;
        }
        mediaActivity.logEvent(new ByteFormatLambda(23));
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
            default:
                throw new UnreachableException();
        }
        mediaActivity.showStatus(msg, detail, false, true);
        TextView textView = mediaActivity.recoveryButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recoveryButton");
            throw null;
        }
        // The label follows the backBehavior chosen above.
        textView.setText(mediaActivity.backBehavior == RecoveryAction.RETRY ? R.string.media_action_retry : R.string.media_action_back);
        // Controls are hidden and focus moves to the recovery button, so it is the control reached
        // first after a failure.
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
        mediaActivity.updateButtonLabels();
        mediaActivity.updateTechnicalInfo();
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Intrinsics.checkNotNullParameter(mediaMetadata, "mediaMetadata");
        MediaPlaybackActivity mediaActivity = this.activity;
        // A null title becomes an empty string. When w0 returns true, the current title is kept.
        CharSequence charSequence = mediaMetadata.a;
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
        // The size is stored every time, but the layout is re-applied only in ORIGINAL mode.
        mediaActivity.pendingInfo = videoSize;
        if (mediaActivity.aspectMode == ResizeMode.ORIGINAL) {
            mediaActivity.applyResizeMode();
        }
        mediaActivity.updateTechnicalInfo();
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Intrinsics.checkNotNullParameter(playbackParameters, "playbackParameters");
        MediaPlaybackActivity mediaActivity = this.activity;
        mediaActivity.playbackSpeed = playbackParameters.a;
        mediaActivity.updateButtonLabels();
    }

    @Override
    public final void onPlayingChanged(boolean isPlaying) {
        MediaPlaybackActivity mediaActivity = this.activity;
        if (isPlaying) {
            mediaActivity.wasPlaying = false;
        }
        // Play/pause changes are logged only in READY. Changes during buffering, error or end are
        // not logged.
        if (mediaActivity.playbackState == PlaybackState3.READY) {
            mediaActivity.logEvent(new VolumeCommand(1, isPlaying));
        }
        mediaActivity.updatePlayPauseButton();
    }

    @Override
    public final void onRenderedFirstFrame() {
        MediaPlaybackActivity mediaActivity = this.activity;
        // The first rendered frame ends startup: the attempt count, the stored code and any
        // pending retry are cleared, so a later error starts fresh.
        mediaActivity.loadAttempts = 0;
        mediaActivity.pendingSource = null;
        mediaActivity.cancelPendingRetry();
        long j = mediaActivity.playStartedRealtime;
        // Startup time is measured from playStartedRealtime.
        long startupMs = SystemClock.elapsedRealtime() - j;
        long coerceAtLeast = MapBuilder.g(startupMs, 0L);
        Logger2 log = Log2.buffer;
        Log2.info("MediaPlayback", "First frame rendered startupMs=" + coerceAtLeast);
    }

    @Override
    public final void onSurfaceSizeChanged(PlaybackAttributes attributes) {
    }

    // region No-op Overrides
    @Override
    public final void onVolumeChanged(float volume) {
    }

    @Override
    public final void onEvents(PlayerEvents events) {
    }

    @Override
    public final void onTimelineChanged(Timeline2 timeline, int reason) {
    }

    @Override
    public final void onIsLoadingChanged(boolean loading) {
    }

    @Override
    public final void onTrackSelectionChanged(EmptyLists lists) {
    }

    @Override
    public final void onPositionInfoChanged(int reason, Rating2 oldPosition, Rating2 newPosition) {
    }

    @Override
    public final void onShuffleModeChanged(boolean enabled) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem3 item, int reason) {
    }

    @Override
    public final void onPlayerStateChanged(PlayerStateInfo stateInfo) {
    }

    @Override
    public final void onLoadingChanged(boolean loading) {
    }

    @Override
    public final void onPositionDiscontinuity(int value, int reason) {
    }

    @Override
    public final void onRepeatModeChanged(int mode) {
    }

    @Override
    public final void onPlayWhenReadyChanged(int reason) {
    }

    @Override
    public final void onSkipSilenceChanged(boolean enabled) {
    }

    @Override
    public final void onMetadataChanged(MediaItem2 item) {
    }

    @Override
    public final void onPlaylistMetadataChanged(MediaMetadata metadata) {
    }

    @Override
    public final void onSeekBackIncrementChanged(SeekBackIncrement increment) {
    }

    @Override
    public final void onPlaybackSuppressionChanged(int reason) {
    }

    @Override
    public final void onAudioSessionIdChanged(int sessionId) {
    }

    @Override
    public final void onSeekForwardIncrementChanged(SeekForwardIncrement increment) {
    }

    @Override
    public final void onDeviceStateChanged(int value, boolean flag) {
    }

    @Override
    public final void onDeviceVolumeChanged(int volume, boolean isMuted) {
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackError error) {
    }
    // endregion
}
