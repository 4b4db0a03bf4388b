/*
 * Holds a compiled java.util.regex Pattern in an untyped field and offers split, replace, find and
 * whole-string match on it. kind 0 comes from the string constructors, which compile the pattern.
 * kind 1 comes from the no-argument constructor, which leaves pattern unset, and toString then
 * prints it with String.valueOf. The other methods cast pattern to Pattern.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.jvm.functions.Function1;

public final class RegexPattern implements Serializable {

    public Object pattern;
    public final int kind;

    public RegexPattern() {
        this.kind = 1;
    }

    /**
     * limit holds the end of the previous match. Empty pieces are kept. For example, "a,b," split
     * on "," gives "a", then "b", then the empty tail.
     */
    public List split(String input) {
        int limit = 0;
        StringUtils.checkLimit(0);
        Matcher matcher = ((Pattern) this.pattern).matcher(input);
        if (!matcher.find()) {
            // With no match, the whole input comes back as a single-element list.
            return AtomicUpdaterBase.wrapSingle(input.toString());
        }
        ArrayList arrayList = new ArrayList(10);
        do {
            arrayList.add(input.subSequence(limit, matcher.start()).toString());
            limit = matcher.end();
        } while (matcher.find());
        arrayList.add(input.subSequence(limit, input.length()).toString());
        return arrayList;
    }

    /**
     * Copies the text before each match and then the transform's output for it. The loop ends when
     * the position reaches the end of the input or no next match exists.
     */
    public String replace(String input, Function1 transform) {
        RegexMatch findMatch = findMatch(0, input);
        if (findMatch == null) {
            return input.toString();
        }
        int length = input.length();
        StringBuilder sb = new StringBuilder(length);
        int position = 0;
        do {
            Matcher matcher = findMatch.matcher;
            sb.append(input, position, Ranges.range(matcher.start(), matcher.end()).first);
            sb.append((CharSequence) transform.invoke(findMatch));
            IntRange range = Ranges.range(matcher.start(), matcher.end());
            position = range.last + 1;
            findMatch = findMatch.next();
        } while (position < length && findMatch != null);
        // Appends any text after the last replaced match unchanged.
        if (position < length) {
            sb.append(input, position, length);
        }
        String result = sb.toString();
        Intrinsics.checkNotNullNamed(result, "toString(...)");
        return result;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 1:
                return String.valueOf(this.pattern);
            default:
                String pattern = ((Pattern) this.pattern).toString();
                Intrinsics.checkNotNullNamed(pattern, "toString(...)");
                return pattern;
        }
    }

    public RegexPattern(String pattern) {
        this.kind = 0;
        Pattern patternCompile = Pattern.compile(pattern);
        Intrinsics.checkNotNullNamed(patternCompile, "compile(...)");
        this.pattern = patternCompile;
    }

    /**
     * The pattern is compiled with DeviceNames.toFlags(flags) as its flags.
     */
    public RegexPattern(String pattern, int flags) {
        this.kind = 0;
        Pattern patternCompile = Pattern.compile(pattern, DeviceNames.toFlags(flags));
        Intrinsics.checkNotNullNamed(patternCompile, "compile(...)");
        this.pattern = patternCompile;
    }

    /**
     * Builds a fresh matcher on each call and hands the search from startIndex to
     * Intrinsics.findMatch.
     */
    public final RegexMatch findMatch(int startIndex, String input) {
        Intrinsics.checkParameterNotNull(input, "input");
        Matcher matcher = ((Pattern) this.pattern).matcher(input);
        Intrinsics.checkNotNullNamed(matcher, "matcher(...)");
        return Intrinsics.findMatch(matcher, startIndex, input);
    }

    /**
     * Matcher.matches requires the whole input to match, not only a prefix.
     */
    public final boolean matches(CharSequence input) {
        Intrinsics.checkParameterNotNull(input, "input");
        return ((Pattern) this.pattern).matcher(input).matches();
    }
}
