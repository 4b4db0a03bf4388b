package app.core;

/**
 * What a verified entitlement allows at a given time. The runtime authorization compares the
 * server's decision with these ordinals, so the order is fixed.
 */
public enum AccessResult {
    ALLOW,
    ALLOW_GRACE_PERIOD,
    OFFER_TRIAL,
    WAIT_FOR_PURCHASE,
    REQUIRE_PURCHASE,
    REQUIRE_VERIFICATION
}
