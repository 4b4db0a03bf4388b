package app.core;

/**
 * {@link StringMatcher} under the name some callers use.
 */
public final class StringReplacer extends StringMatcher {

    private StringReplacer() {
    }
}
