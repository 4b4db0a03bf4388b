package app.core;

/**
 * {@link Outlines} under the name some callers use.
 */
public final class InlineHelpers extends Outlines {

    private InlineHelpers() {
    }

    public static int hashCombine(String text, int hash, int multiplier) {
        return combineHash(text, hash, multiplier);
    }
}
