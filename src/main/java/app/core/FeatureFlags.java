package app.core;

/**
 * Features this build ships with: the purchase screen and the signed update check.
 */
public final class FeatureFlags {
    public static final boolean commerceEnabled = true;
    public static final boolean updatesEnabled = true;

    private FeatureFlags() {
    }
}
