package app.core

/**
 * An entitlement whose signed token passed verification for this installation: its fields, the
 * revision, when it was issued, when the cached token expires and when it was checked.
 */
data class VerifiedEntitlement(
    @JvmField val info: EntitlementInfo,
    @JvmField val sequence: Long,
    @JvmField val issuedAtEpochMillis: Long,
    @JvmField val cacheExpiresAtEpochMillis: Long,
    @JvmField val checkedAt: Long,
) {
    // The other names callers read the same values under.
    @JvmField val entitlement: EntitlementInfo = info
    @JvmField val value: EntitlementInfo = info
    @JvmField val entitlementId: EntitlementInfo = info
    @JvmField val revision: Long = sequence
}
