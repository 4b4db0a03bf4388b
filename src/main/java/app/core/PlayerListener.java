/*
 * Callback contract for player events: playback state, media item transitions, timeline, tracks,
 * volume, device, errors and sizes each have their own method. All 32 methods are abstract with no
 * defaults, so an implementer has to supply every one, even as an empty body.
 */
package app.core;

public interface PlayerListener {
    void onAudioAttributesChanged(PlaybackAttributes attributes);

    void onAudioSessionIdChanged(int audioSessionId);

    void onAvailableCommandsChanged(CommandSet commands);

    void onCuesChanged(CueSet cues);

    void onDeviceInfoChanged(DeviceDetails deviceDetails);

    void onDeviceStateChanged(int value, boolean flag);

    void onDeviceVolumeChanged(int volume, boolean muted);

    void onEvents(PlayerEvents events);

    void onIsPlayingChanged(boolean isPlaying);

    void onLoadingChanged(boolean isLoading);

    void onMediaItemTransition(MediaEntry entry, int reason);

    void onMetadataChanged(MediaDetails details);

    void onPlayWhenReadyChanged(int value);

    void onPlaybackParametersChanged(PlaybackSettings settings);

    void onPlaybackStateChanged(int state);

    void onPlaybackSuppressionChanged(int reason);

    void onPlayerError(PlaybackFault fault);

    void onPlayerErrorChanged(PlaybackFault fault);

    void onPlayerStateChanged(PlayerState state);

    void onPlayingChanged(boolean playing);

    void onPlaylistMetadataChanged(MediaDetails details);

    /**
     * Carries the reason together with position snapshots from before and after the jump.
     */
    void onPositionDiscontinuity(int reason, PositionSnapshot oldPosition, PositionSnapshot newPosition);

    void onRepeatModeChanged(int repeatMode);

    void onSeekProcessed();

    void onShuffleModeChanged(boolean enabled);

    void onSkipSilenceChanged(boolean enabled);

    void onSurfaceSizeChanged(int width, int height);

    void onTimelineChanged(PlaybackTimeline timeline, int reason);

    void onTrackSelectionChanged(TrackSelectionInfo selection);

    void onTracksChanged(TrackInfo tracks);

    void onVideoSizeChanged(VideoDimensions dimensions);

    void onVolumeChanged(float volume);
}
