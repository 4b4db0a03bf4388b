package app.core;

/**
 * {@link StringMatcher} under the name some callers use, with the further names they call.
 */
public final class StringPrefixes extends StringMatcher {

    private StringPrefixes() {
    }

    /**
     * Case-sensitive equality; two nulls are equal.
     */
    public static boolean j0(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
