package app.core

/**
 * Refuses entitlements older than what this installation has already accepted.
 */
object EntitlementRollback {
    /**
     * An entitlement issued before floorIssuedAt is refused. With a chain state for the same
     * installation, a lower revision is refused, and the same revision must not be issued earlier.
     */
    @JvmStatic
    fun isAllowed(
        chain: EntitlementChainState?,
        entitlement: VerifiedEntitlement,
        installationId: String,
        floorIssuedAt: Long?,
    ): Boolean {
        if (floorIssuedAt != null && entitlement.issuedAtEpochMillis < floorIssuedAt) return false
        if (chain == null || chain.installationId != installationId) return true
        if (entitlement.sequence != chain.sequence) return entitlement.sequence > chain.sequence
        return entitlement.issuedAtEpochMillis >= chain.issuedAtEpochMillis
    }
}
