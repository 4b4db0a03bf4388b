package app.core

/**
 * Maps an access result that stops the receiver to the reason shown for it.
 */
object StopReasons {
    @JvmStatic
    fun forAccess(access: AccessResult): SubscriptionState = when (access) {
        AccessResult.ALLOW, AccessResult.ALLOW_GRACE_PERIOD -> SubscriptionState.NONE
        AccessResult.REQUIRE_VERIFICATION -> SubscriptionState.ONLINE_VERIFICATION
        AccessResult.OFFER_TRIAL -> SubscriptionState.TRIAL_AVAILABLE
        AccessResult.REQUIRE_PURCHASE -> SubscriptionState.ENTITLEMENT_REQUIRED
        AccessResult.WAIT_FOR_PURCHASE -> SubscriptionState.PURCHASE_PENDING
    }
}
