package app.core;

/**
 * Decimal number parsing that gives null instead of throwing.
 */
public final class IntegerParser {

    private IntegerParser() {
    }

    /**
     * An optional sign and decimal digits; anything else, or a value outside int, gives null.
     */
    public static Integer parseOrNull(String text) {
        try {
            return Integer.valueOf(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseInteger(String text) {
        return parseOrNull(text);
    }

    /**
     * As parseOrNull, for long.
     */
    public static Long toLongOrNull(String text) {
        try {
            return Long.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
