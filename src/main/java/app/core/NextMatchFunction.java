/*
 * Function1 that advances a RegexMatch by returning its next(). invoke casts the argument and
 * rejects null first. NEXT_MATCH gives BaseTask 1, the owner class, the name next and its JVM
 * signature.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public final class NextMatchFunction extends BaseTask implements Function1 {

    /**
     * Shared instance; invoke() calls RegexMatch.b() on its argument.
     */
    public static final NextMatchFunction NEXT_MATCH = new NextMatchFunction(1, RegexMatch.class, "next", "next()Lkotlin/text/MatchResult;", 0);

    public NextMatchFunction(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        RegexMatch regexMatch = (RegexMatch) obj;
        MediaUtil.checkParameterNotNull(regexMatch, "p0");
        return regexMatch.next();
    }
}
