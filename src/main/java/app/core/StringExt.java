package app.core;

/**
 * {@link StringUtils} under the name some callers use, with the further names they call.
 */
public final class StringExt extends StringUtils {

    private StringExt() {
    }

    public static boolean w0(CharSequence text) {
        return isBlank(text);
    }

    public static String O0(CharSequence text) {
        return trim(text);
    }

    public static boolean o0(String text, String other, boolean ignoreCase) {
        return contains(text, other, ignoreCase);
    }

    /**
     * Index of the character at or after startIndex, or -1. defaults is the mask of arguments the
     * caller left at their default and is not read.
     */
    public static int indexOf(String text, char c, int startIndex, boolean ignoreCase, int defaults) {
        if (!ignoreCase) {
            return text.indexOf(c, startIndex);
        }
        for (int i = Math.max(startIndex, 0); i < text.length(); i++) {
            if (Character.toUpperCase(text.charAt(i)) == Character.toUpperCase(c)
                    || Character.toLowerCase(text.charAt(i)) == Character.toLowerCase(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of other at or after startIndex, or -1. defaults is the mask of arguments the caller
     * left at their default and is not read.
     */
    public static int indexOfSubstring(String text, String other, int startIndex, boolean ignoreCase, int defaults) {
        if (!ignoreCase) {
            return text.indexOf(other, startIndex);
        }
        for (int i = Math.max(startIndex, 0); i <= text.length() - other.length(); i++) {
            if (text.regionMatches(true, i, other, 0, other.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text padded on the left with '0' to the given length.
     */
    public static String padStart(int length, String text) {
        if (length < 0) {
            throw new IllegalArgumentException("Desired length " + length + " is less than zero.");
        }
        StringBuilder builder = new StringBuilder(length);
        for (int i = text.length(); i < length; i++) {
            builder.append('0');
        }
        return builder.append(text).toString();
    }
}
