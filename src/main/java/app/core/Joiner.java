/*
 * Exposes the Lists helpers under another class name and adds join, which passes every argument
 * unchanged to Lists.joinToString.
 */
package app.core;

import kotlin.jvm.functions.Function1;

/**
 * {@link Lists} under the name some callers use.
 */
public final class Joiner extends Lists {

    private Joiner() {
    }

    public static String join(Iterable elements, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int defaults) {
        return joinToString(elements, separator, prefix, postfix, transform, defaults);
    }
}
