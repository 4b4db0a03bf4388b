package app.core;

/**
 * {@link StringMatcher} under the name some callers use.
 */
public final class TextReplace extends StringMatcher {

    private TextReplace() {
    }
}
