package app.core;

/**
 * {@link StringUtils} under the name some callers use.
 */
public final class TextUtil extends StringUtils {

    private TextUtil() {
    }
}
