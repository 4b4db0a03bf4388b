package app.core;

/**
 * {@link StringMatcher} under the name some callers use.
 */
public final class StringMatching extends StringMatcher {

    private StringMatching() {
    }
}
