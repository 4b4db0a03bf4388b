package app.core;

import java.util.regex.Matcher;

/** The groups of one match: group 0 is the whole match. */
public final class MatchGroups {
    public final Matcher matcher;

    public MatchGroups(Matcher matcher) {
        this.matcher = matcher;
    }

    /** The group's text, or null when the group took no part in the match. */
    public final String get(int index) {
        return matcher.group(index);
    }

    public final int size() {
        return matcher.groupCount() + 1;
    }
}
