package app.core

/**
 * A signed runtime access the licence server granted and this app verified: the decision, its
 * reason, the entitlement it was issued for, and its times (epoch ms) with the digest of the token.
 */
data class LicenseInfo(
    @JvmField val decision: LicenseState,
    @JvmField val controlReason: String,
    @JvmField val entitlementKind: ProductType,
    @JvmField val entitlementStatus: EntitlementState,
    @JvmField val revision: Long,
    @JvmField val issuedAt: Long,
    @JvmField val expiresAt: Long,
    @JvmField val verifiedAt: Long,
    @JvmField val tokenDigest: String,
) {
    // The names the lease readers use: the decision as the lease's state, the wall time it was
    // verified at (aged by elapsed realtime), its end, and the values the native check binds.
    @JvmField val licenseState: LicenseState = decision
    @JvmField val status: LicenseState = decision
    @JvmField val issuedElapsedMs: Long = verifiedAt
    @JvmField val validUntilMs: Long = expiresAt
    @JvmField val deviceNonce: Long = revision
    @JvmField val sessionToken: String = tokenDigest
}
