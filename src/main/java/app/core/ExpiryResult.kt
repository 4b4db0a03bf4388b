package app.core

/**
 * A licence state with the time it ends, when it has one.
 */
data class ExpiryResult(
    @JvmField val state: ExpiryState,
    @JvmField val validUntilMillis: Long?,
)
