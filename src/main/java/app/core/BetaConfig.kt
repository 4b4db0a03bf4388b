package app.core

/**
 * The commerce server's switches for this beta: purchases, whether trials need an invitation,
 * whether receiver access is open, and whether legal acceptance is enforced.
 */
data class BetaConfig(
    @JvmField val purchaseEnabled: Boolean,
    @JvmField val invitationRequired: Boolean,
    @JvmField val receiverAccessEnabled: Boolean,
    @JvmField val legalEnforcementEnabled: Boolean,
) {
    // The names the purchase screen reads.
    @JvmField val mobileEnabled: Boolean = purchaseEnabled
    @JvmField val trialConfigured: Boolean = invitationRequired
    @JvmField val initialized: Boolean = receiverAccessEnabled
}
