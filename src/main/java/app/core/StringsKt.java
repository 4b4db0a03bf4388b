package app.core;

/**
 * {@link StringUtils} under the name some callers use.
 */
public final class StringsKt extends StringUtils {

    private StringsKt() {
    }

    public static String strip(CharSequence text) {
        return trim(text);
    }
}
