package app.core;

/**
 * How an entitlement came about.
 */
public enum EntitlementSource {
    NONE,
    TRIAL,
    PURCHASE,
    RECOVERY,
    INVITATION
}
