package app.core;

import kotlin.jvm.functions.Function1;

/**
 * One-argument mapper chosen by kind: 7 and 8 give the replacement text for a credential or a PIN
 * match of the log redactor (the label is kept, the value hidden).
 */
public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 7:
                return ((RegexMatch) value).matcher.group(1) + "=<redacted>";
            default:
                return ((RegexMatch) value).matcher.group(1) + "<redacted-code>";
        }
    }
}
