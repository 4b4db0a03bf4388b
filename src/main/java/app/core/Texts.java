package app.core;

/**
 * {@link StringUtils} under the name some callers use, with the further names they call.
 */
public final class Texts extends StringUtils {

    private Texts() {
    }

    /**
     * The part after the first delimiter, or the whole text when there is none.
     */
    public static String substringAfter(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        return index == -1 ? text : text.substring(index + delimiter.length());
    }

    public static String substringAfterChar(String text, char delimiter, String missingDelimiterValue) {
        return substringAfter(text, delimiter, missingDelimiterValue);
    }
}
