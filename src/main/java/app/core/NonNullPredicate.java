/*
 * Filter with two modes. Kind 0 accepts a map entry whose key is non-null. Any other kind casts
 * the value to String and accepts it when it is non-null.
 */
package app.core;

import java.util.Map;

public final class NonNullPredicate implements Filter {
    public final int kind;

    public NonNullPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean apply(Object apply) {
        return this.kind != 0 ? (String) apply != null : ((Map.Entry) apply).getKey() != null;
    }
}
