package app.core;

/**
 * {@link Support}'s string helpers under the name some callers use, with the further names they
 * call.
 */
public final class StringOutlines extends Support {

    private StringOutlines() {
    }

    public static StringBuilder concatToBuilder(String first, String second, String third, String fourth, String fifth) {
        return buildFiveParts(first, second, third, fourth, fifth);
    }

    public static String appendAndFinish(StringBuilder builder, long value, String suffix) {
        return appendLongAndString(builder, value, suffix);
    }
}
