package app.core;

/**
 * {@link StringUtils} under the name some callers use.
 */
public final class StringUtil extends StringUtils {

    private StringUtil() {
    }
}
