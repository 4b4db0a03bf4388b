package app.core

/**
 * A sender approved once and remembered: the SHA-256 hex of its identity key, its last name,
 * protocol and address, and when it was last seen.
 */
data class TrustedSender(
    @JvmField val identityHash: String,
    @JvmField val deviceName: String,
    @JvmField val protocol: String,
    @JvmField val address: String,
    @JvmField val timestamp: Long,
) {
    // The other names callers read the same values under; rank orders the list newest first.
    @JvmField val senderId: String = identityHash
    @JvmField val trustedhash: String = identityHash
    @JvmField val name: String = deviceName
    @JvmField val rank: Long = timestamp
}
