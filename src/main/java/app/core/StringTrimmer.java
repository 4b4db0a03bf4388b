/*
 * Function wrapper around StringUtils.trim, shared as TRIM: invoke null-checks a String, trims it
 * and returns the result as a String.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public final class StringTrimmer extends BaseTask implements Function1 {
    public static final StringTrimmer TRIM = new StringTrimmer(1, StringUtils.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    public StringTrimmer(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj) {
        MediaUtil.checkParameterNotNull((String) obj, "p0");
        return StringUtils.trim((String) obj).toString();
    }
}
