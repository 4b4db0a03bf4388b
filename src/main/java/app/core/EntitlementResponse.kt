package app.core

/**
 * The server's entitlement answer: the unsigned fields, their revision and the signed token that
 * must agree with them.
 */
data class EntitlementResponse(
    @JvmField val entitlement: EntitlementInfo,
    @JvmField val sequence: Long,
    @JvmField val signedEntitlement: String,
) {
    // The signed token is compared with the response by its entitlement fields.
    @JvmField val entitlementId: EntitlementInfo = entitlement
}
