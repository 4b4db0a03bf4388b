/*
 * Immutable options holding a retry count and two flags copied from an OptionsBuilder. DEFAULT is
 * built from a fresh builder, so it carries whatever values a new builder starts with.
 */
package app.core;

public final class ExtraOptions {
    public static final ExtraOptions DEFAULT = new ExtraOptions(new OptionsBuilder());

    static {
    }

    /**
     * Base-36 strings of 1, 2 and 3, which are just "1", "2" and "3".
     */
    public static final String FIELD_MAX_RETRIES = Integer.toString(1, 36);
    public static final String FIELD_FLAG_A = Integer.toString(2, 36);
    public static final String FIELD_FLAG_B = Integer.toString(3, 36);
    public final int maxRetries;
    public final boolean enabledFlagA;
    public final boolean enabledFlagB;

    public ExtraOptions(OptionsBuilder optionsBuilder) {
        this.maxRetries = optionsBuilder.maxRetries;
        this.enabledFlagA = optionsBuilder.enabledFlagA;
        this.enabledFlagB = optionsBuilder.enabledFlagB;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Requires the exact class, so instances of another class never compare equal.
        if (object == null || ExtraOptions.class != object.getClass()) {
            return false;
        }
        ExtraOptions retryPrefs = (ExtraOptions) object;
        return this.maxRetries == retryPrefs.maxRetries && this.enabledFlagA == retryPrefs.enabledFlagA && this.enabledFlagB == retryPrefs.enabledFlagB;
    }

    public final int hashCode() {
        return ((((this.maxRetries + 31) * 31) + (this.enabledFlagA ? 1 : 0)) * 31) + (this.enabledFlagB ? 1 : 0);
    }
}
