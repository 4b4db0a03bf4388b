/*
 * Forwards player events to a PlayerView; most callbacks are empty. The ones that act do several
 * things: refresh or hide the view's controller, pass subtitle cues on, hide overlay views on the
 * first rendered frame, and track the current timeline period. periodScratch is reused for every
 * period lookup. currentPeriodUid persists between track changes, so playerView.n(false) is
 * skipped when the remembered period still belongs to the current item. Clicks are forwarded to
 * the view too.
 */
package app.core;

import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

public final class PlayerViewListener implements PlayerListener, View.OnClickListener, ViewStateListener, ControlListener {

    public final PlayerView playerView;
    public final TimelinePeriod periodScratch;
    /**
     * Uid of the period last seen with tracks. It is null when unknown, after the timeline
     * empties, or once that period no longer matches the current item.
     */
    public Object currentPeriodUid;

    public PlayerViewListener(PlayerView playerView) {
        this.playerView = playerView;
        this.periodScratch = new TimelinePeriod();
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes2 audioAttributes) {
    }

    @Override
    public final void onAudioSessionIdChanged(int audioSessionId) {
    }

    @Override
    public final void onAvailableCommandsChanged(PlayerActivity1 availableCommands) {
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
        // If the view has no subtitle view, the cues are dropped.
        SubtitleView subtitleView = this.playerView.p;
        if (subtitleView != null) {
            subtitleView.setCues(cueGroup.points);
        }
    }

    @Override
    public final void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public final void onEvents(Events events) {
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public final void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public final void onLoadingChanged(LoadingState loadingState) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem3 mediaItem, int reason) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaItem2 mediaMetadata) {
    }

    @Override
    public final void onPlayWhenReadyChanged(int reason, boolean playWhenReady) {
        int ignored = PlayerView.N;
        PlayerView playerView = this.playerView;
        playerView.k();
        // When d() holds and K is set, the controller is hidden if present and e(false) is
        // skipped. Otherwise e(false) runs.
        if (playerView.d() && playerView.K) {
            ControllerView controller = playerView.s;
            if (controller != null) {
                controller.hide();
                return;
            }
            return;
        }
        playerView.e(false);
    }

    @Override
    public final void onPlaybackParametersChanged(Format parameters) {
        // j() runs only for parameters other than Format.UNKNOWN, only while a player is attached,
        // and only when that player's state is not 1.
        if (!parameters.equals(Format.UNKNOWN)) {
            PlayerView playerView = this.playerView;
            PlayerApi player = playerView.z;
            if (player != null && player.getPlaybackState() != 1) {
                playerView.j();
            }
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        int ignored = PlayerView.N;
        PlayerView playerView = this.playerView;
        // Same flow as the play-when-ready handler, except that m() also runs between k() and the
        // controller check.
        playerView.k();
        playerView.m();
        if (playerView.d() && playerView.K) {
            ControllerView controller = playerView.s;
            if (controller != null) {
                controller.hide();
                return;
            }
            return;
        }
        playerView.e(false);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int reason) {
    }

    @Override
    public final void onPlayerError(Metadata error) {
    }

    @Override
    public final void onPlayerErrorChanged(Metadata error) {
    }

    @Override
    public final void onPlaylistMetadataChanged(PlaybackParameters mediaMetadata) {
    }

    @Override
    public final void onPositionDiscontinuity(int reason, int extra) {
        // Acts only on API level 34, and only when the view's k is a SurfaceView and M is set.
        if (Build.VERSION.SDK_INT == 34) {
            PlayerView playerView = this.playerView;
            if ((playerView.k instanceof SurfaceView) && playerView.M) {
                SecureDataSource secureDataSource = playerView.m;
                // Throws NullPointerException if m is null, before anything is posted.
                secureDataSource.getClass();
                Handler handler = playerView.v;
                SurfaceView surfaceView = (SurfaceView) playerView.k;
                // The work is posted to the view's handler rather than run inline, so it executes
                // after this callback has returned.
                TaskRunner2 task = new TaskRunner2(24, playerView);
                ActionRunnable actionRunnable = new ActionRunnable(secureDataSource, surfaceView, task, 10);
                handler.post(actionRunnable);
            }
        }
    }

    @Override
    public final void onPositionInfoChanged(int reason, Rating2 oldPosition, Rating2 newPosition) {
        int ignored = PlayerView.N;
        PlayerView playerView = this.playerView;
        // Unlike the other two state handlers, this one hides the controller but never calls
        // e(false).
        if (playerView.d() && playerView.K) {
            ControllerView controller = playerView.s;
            if (controller != null) {
                controller.hide();
                return;
            }
            return;
        }
        return;
    }

    @Override
    public final void onRenderedFirstFrame() {
        PlayerView playerView = this.playerView;
        // Nothing happens unless j exists. If it does, j is made INVISIBLE (4). Then n is also
        // hidden when b() holds; otherwise c() runs.
        View imageView = playerView.j;
        if (imageView != null) {
            imageView.setVisibility(4);
            if (playerView.b()) {
                ImageView imageView2 = playerView.n;
                if (imageView2 != null) {
                    imageView2.setVisibility(4);
                    return;
                }
                return;
            }
            playerView.c();
            return;
        }
        return;
    }

    @Override
    public final void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public final void onSeekBackIncrementChanged(DeviceInfo deviceInfo) {
    }

    @Override
    public final void onSeekForwardIncrementChanged(DeviceInfo deviceInfo) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public final void onSurfaceSizeChanged(PlaybackAttributes playbackAttributes) {
    }

    @Override
    public final void onTimelineChanged(Timeline2 timeline, int reason) {
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        PlayerView playerView = this.playerView;
        PlayerApi player = playerView.z;
        // Throws if no player is attached, because the lookups below need one.
        player.getClass();
        Timeline2 timeline;
        // Without command 17, the timeline is treated as empty, which clears the remembered uid.
        if (player.isCommandAvailable(17)) {
            timeline = player.getCurrentTimeline();
        } else {
            timeline = Timeline2.EMPTY;
        }
        if (timeline.isEmpty()) {
            this.currentPeriodUid = null;
        } else if (player.isCommandAvailable(30) && !player.getCurrentTracks().groups.isEmpty()) {
            this.currentPeriodUid = timeline.getPeriod(player.getCurrentPeriodIndex(), this.periodScratch, true).manifest;
        } else {
            Object uid = this.currentPeriodUid;
            if (uid != null) {
                // The remembered uid is kept, and the refresh skipped, only if its period is still
                // in the timeline and its window index equals the current media item index. In
                // every other case the uid is cleared and n(false) runs.
                int periodIndex = timeline.getIndexOfPeriod(uid);
                if (periodIndex != -1) {
                    int windowIndex = timeline.getPeriod(periodIndex, this.periodScratch, false).windowIndex;
                    if (player.getCurrentMediaItemIndex() == windowIndex) {
                        return;
                    }
                }
                this.currentPeriodUid = null;
            }
        }
        playerView.n(false);
    }

    @Override
    public final void onVisibilityChanged(int visibility) {
    }

    @Override
    public final void onVolumeChanged(float volume) {
    }

    @Override
    public final void onClick(View view) {
        int ignored = PlayerView.N;
        // A click is handed on to the view's i().
        this.playerView.i();
    }
}
