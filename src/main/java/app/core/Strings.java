/*
 * Forwards string calls to the inherited Support helpers under the names some callers use, and
 * cannot be instantiated. Only buildIntPairs does its own work, chaining five appends onto one
 * builder.
 */
package app.core;

import java.nio.charset.Charset;

/**
 * {@link Support}'s string helpers under the name some callers use, with the further names they
 * call.
 */
public final class Strings extends Support {

    private Strings() {
    }

    public static String concat(StringBuilder builder, String first, String second) {
        return appendTwo(builder, first, second);
    }

    public static byte[] encode(Charset charset, String charsetName, String text, Charset encoding, String resultName) {
        return encodeChecked(charset, charsetName, text, encoding, resultName);
    }

    public static void logPrefixed(int value, String prefix, String target) {
        reportFailure(value, prefix, target);
    }

    /**
     * Starts from first and appends the ints in decimal between the strings, so ("w=", 3, ",h=",
     * 4, "") gives w=3,h=4.
     */
    public static StringBuilder buildIntPairs(String first, int second, String third, int fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }
}
