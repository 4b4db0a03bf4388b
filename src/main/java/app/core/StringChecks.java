package app.core;

/**
 * {@link StringMatcher} under the name some callers use.
 */
public final class StringChecks extends StringMatcher {

    private StringChecks() {
    }
}
