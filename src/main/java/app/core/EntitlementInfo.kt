package app.core

/**
 * An entitlement as the server states it: product, state, source and when it ends (epoch ms).
 */
data class EntitlementInfo(
    @JvmField val productType: ProductType,
    @JvmField val state: EntitlementState,
    @JvmField val source: EntitlementSource,
    @JvmField val expiresAt: Long?,
) {
    // The other names callers read the same values under.
    @JvmField val product: ProductType = productType
    @JvmField val kind: ProductType = productType
    @JvmField val status: EntitlementState = state
    @JvmField val expiry: Long? = expiresAt
    @JvmField val validUntil: Long? = expiresAt
}
