/*
 * Parses a string to a Double, returning null when NumericChecker rejects it or parsing throws
 * NumberFormatException.
 */
package app.core;

public abstract class NumberParser extends BaseParser {

    public static Double toDoubleOrNull(String str) {
        try {
            if (NumericChecker.INSTANCE.isNumeric(str)) {
                return Double.valueOf(Double.parseDouble(str));
            }
            return null;
        } catch (NumberFormatException unused) {
            return null;
        }
    }
}
