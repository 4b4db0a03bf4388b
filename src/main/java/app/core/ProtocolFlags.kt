package app.core

/**
 * Which receiver protocols are switched on.
 */
data class ProtocolFlags(
    @JvmField val airplay: Boolean,
    @JvmField val dlna: Boolean,
    @JvmField val cast: Boolean,
    @JvmField val miracast: Boolean,
    @JvmField val windows: Boolean,
)
