package app.core;

/**
 * {@link StringUtils} under the name some callers use, with the further names they call.
 */
public final class CommonChecks extends StringUtils {

    private CommonChecks() {
    }

    public static void checkNonNegative(long value, String role) {
        CommonUtils.checkNonNegative(value, role);
    }
}
