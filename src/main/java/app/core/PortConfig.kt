package app.core

/**
 * The listening ports of the AirPlay, DLNA and Cast receivers.
 */
data class PortConfig(
    @JvmField val airplayPort: Int,
    @JvmField val dlnaPort: Int,
    @JvmField val castPort: Int,
) {
    // The shorter names some callers read.
    @JvmField val airplay: Int = airplayPort
    @JvmField val dlna: Int = dlnaPort
    @JvmField val cast: Int = castPort
}
