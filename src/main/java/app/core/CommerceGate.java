package app.core;

import android.content.Context;

/**
 * Whether a stored entitlement may be used at all: the build ships commerce and the legal texts
 * are accepted.
 */
public final class CommerceGate {
    private CommerceGate() {
    }

    public static boolean isEnabled(Context context) {
        return FeatureFlags.commerceEnabled && new LegalConsentStore(context.getApplicationContext()).hasAcceptance();
    }

    public static boolean isActive(Context context) {
        return isEnabled(context);
    }
}
