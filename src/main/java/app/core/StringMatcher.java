package app.core;

/**
 * Kotlin's string comparisons (kotlin.text equals, startsWith, replace) as static methods.
 */
public class StringMatcher {

    protected StringMatcher() {
    }

    /**
     * Equality ignoring case; two nulls are equal, and null never equals a string.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean matches(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean equalsText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean sameText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /**
     * True when expected stands in text at offset.
     */
    public static boolean matchesAt(int offset, String text, String expected, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, offset, expected, 0, expected.length());
    }

    /**
     * Every occurrence of oldValue replaced by newValue, taken literally.
     */
    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    public static String replace2(String text, String oldValue, String newValue) {
        return replace(text, oldValue, newValue);
    }
}
