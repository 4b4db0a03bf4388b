package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Kotlin's string functions (kotlin.text) as static methods. Whitespace is what Kotlin counts as
 * whitespace: {@link Character#isWhitespace} or {@link Character#isSpaceChar}.
 */
public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * True when the text is empty or holds only whitespace.
     */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrBlank(CharSequence text) {
        return text == null || isBlank(text);
    }

    /**
     * The text without leading and trailing whitespace.
     */
    public static String trim(CharSequence text) {
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end >= start && isWhitespace(text.charAt(end))) {
            end--;
        }
        return text.subSequence(start, end + 1).toString();
    }

    public static String normalize(CharSequence text) {
        return trim(text);
    }

    /**
     * The text without trailing occurrences of the character.
     */
    public static String trimEnd(String text, char c) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }

    public static boolean contains(String text, String other, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.contains(other);
        }
        for (int i = 0; i <= text.length() - other.length(); i++) {
            if (text.regionMatches(true, i, other, 0, other.length())) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(String text, char c) {
        return text.indexOf(c) >= 0;
    }

    /**
     * The part before the first delimiter, or missingDelimiterValue when there is none.
     */
    public static String substringBefore(String text, char delimiter, String missingDelimiterValue) {
        int index = text.indexOf(delimiter);
        return index == -1 ? missingDelimiterValue : text.substring(0, index);
    }

    /**
     * The part after the first delimiter, or missingDelimiterValue when there is none.
     */
    public static String substringAfter(String text, char delimiter, String missingDelimiterValue) {
        int index = text.indexOf(delimiter);
        return index == -1 ? missingDelimiterValue : text.substring(index + 1);
    }

    /**
     * The part after the last delimiter, or missingDelimiterValue when there is none.
     */
    public static String substringAfterLast(String text, char delimiter, String missingDelimiterValue) {
        int index = text.lastIndexOf(delimiter);
        return index == -1 ? missingDelimiterValue : text.substring(index + 1);
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /**
     * The first n characters, or the whole text when it is shorter.
     */
    public static String take(int n, String text) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return text.substring(0, Math.min(n, text.length()));
    }

    public static String takeFirst(int n, String text) {
        return take(n, text);
    }

    public static String truncate(int n, String text) {
        return take(n, text);
    }

    /**
     * The last n characters, or the whole text when it is shorter.
     */
    public static String takeLast(int n, String text) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return text.substring(text.length() - Math.min(n, text.length()));
    }

    public static void checkLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
    }

    /**
     * Splits at every one of the delimiters, keeping empty pieces; a positive limit caps the
     * number of pieces, the last holding the rest. defaults is the mask of arguments the caller
     * left at their default and is not read.
     */
    public static List<String> split(String text, char[] delimiters, int limit, int defaults) {
        checkLimit(limit);
        List<String> pieces = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (limit > 0 && pieces.size() == limit - 1) {
                break;
            }
            char c = text.charAt(i);
            for (char delimiter : delimiters) {
                if (c == delimiter) {
                    pieces.add(text.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        pieces.add(text.substring(start));
        return pieces;
    }

    public static List<String> splitOn(String text, char[] delimiters, int limit, int defaults) {
        return split(text, delimiters, limit, defaults);
    }

    public static List<String> splitFields(String text, char[] delimiters, int limit, int defaults) {
        return split(text, delimiters, limit, defaults);
    }

    /**
     * The lines of the text, split at "\r\n", "\n" or "\r".
     */
    public static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                lines.add(text.substring(start, i));
                i += (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') ? 2 : 1;
                start = i;
            } else {
                i++;
            }
        }
        lines.add(text.substring(start));
        return lines;
    }
}
