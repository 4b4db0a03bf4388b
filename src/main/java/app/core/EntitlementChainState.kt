package app.core

/**
 * The newest entitlement this installation has accepted: its revision, issue time and fields. A
 * cached or new entitlement older than this is a rollback.
 */
data class EntitlementChainState(
    @JvmField val installationId: String,
    @JvmField val sequence: Long,
    @JvmField val issuedAtEpochMillis: Long,
    @JvmField val entitlementId: EntitlementInfo,
)
