package app.core

/**
 * What the receiver reports to a sender about one session: transport state, track, sender
 * metadata, title and artist, position and duration in seconds, volume percent and mute.
 */
data class PlaybackStatus @JvmOverloads constructor(
    @JvmField val state: PlayerState = PlayerState.NO_MEDIA_PRESENT,
    @JvmField val trackUri: String = "",
    @JvmField val metadata: String = "",
    @JvmField val title: String? = null,
    @JvmField val artist: String = "",
    @JvmField val position: Long = 0L,
    @JvmField val duration: Long = 0L,
    @JvmField val volume: Int = 100,
    @JvmField val muted: Boolean = false,
)
