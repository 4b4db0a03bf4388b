package app.core;

import java.util.regex.Matcher;

/** One match of a pattern in an input, from which the next match can be found. */
public class RegexMatch {
    public final Matcher matcher;
    public final String input;

    public RegexMatch(Matcher matcher, String input) {
        this.matcher = matcher;
        this.input = input;
    }

    public final MatchGroups groups() {
        return new MatchGroups(matcher);
    }

    /** The match after this one (one further on after an empty match), or null. */
    public final RegexMatch next() {
        int nextIndex = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
        if (nextIndex > input.length()) {
            return null;
        }
        return MediaUtil.findNext(matcher.pattern().matcher(input), nextIndex, input);
    }
}
