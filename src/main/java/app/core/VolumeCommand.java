package app.core;

import kotlin.jvm.functions.Function1;

/**
 * A change to a session's playback status. Kind 0 sets the mute flag; kind 1 sets the state to
 * PLAYING when the flag is true and PAUSED_PLAYBACK otherwise.
 */
public final class VolumeCommand implements Function1 {
    public final int kind;
    public final boolean flag;

    public VolumeCommand(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object obj) {
        PlaybackStatus status = (PlaybackStatus) obj;
        MediaUtil.checkParameterNotNull(status, "it");
        if (this.kind == 0) {
            return status.copy(status.state, status.trackUri, status.metadata, status.title, status.artist, status.position, status.duration, status.volume, this.flag);
        }
        PlayerState state = this.flag ? PlayerState.PLAYING : PlayerState.PAUSED_PLAYBACK;
        return status.copy(state, status.trackUri, status.metadata, status.title, status.artist, status.position, status.duration, status.volume, status.muted);
    }
}
