package app.core;

/**
 * Small static helpers shared by the access check and the media code.
 */
public final class FontCacheUtil {
    private FontCacheUtil() {
    }

    /**
     * The reason the receiver is stopped for an access outcome. STARTED only reaches here when the
     * service itself could not be started, which is a service error.
     */
    public static SubscriptionState resolveReason(AccessState state) {
        switch (state) {
            case STARTED:
                return SubscriptionState.SERVICE_ERROR;
            case ENTITLEMENT_REQUIRED:
                return SubscriptionState.ENTITLEMENT_REQUIRED;
            case PURCHASE_PENDING:
                return SubscriptionState.PURCHASE_PENDING;
            case TRIAL_AVAILABLE:
                return SubscriptionState.TRIAL_AVAILABLE;
            case NETWORK_UNAVAILABLE:
                return SubscriptionState.NETWORK_UNAVAILABLE;
            case SERVER_ERROR:
                return SubscriptionState.SERVER_ERROR;
            case UPDATE_REQUIRED:
                return SubscriptionState.UPDATE_REQUIRED;
            case ACCESS_SUSPENDED:
                return SubscriptionState.ACCESS_SUSPENDED;
            case INTEGRITY_FAILED:
                return SubscriptionState.INTEGRITY_FAILED;
            default:
                return SubscriptionState.LEGAL_CONSENT_REQUIRED;
        }
    }

    public static void warn(String tag, String message) {
        AppLogger.warn(tag, message);
    }

    public static void error(String tag, String message) {
        AppLogger.error(tag, message);
    }
}
