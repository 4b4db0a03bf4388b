package app.core;

import java.util.regex.Matcher;

/** A {@link RegexMatch} under the name MediaUtil.findNext gives. */
public final class RegexMatchResult extends RegexMatch {
    public RegexMatchResult(Matcher matcher, String input) {
        super(matcher, input);
    }
}
