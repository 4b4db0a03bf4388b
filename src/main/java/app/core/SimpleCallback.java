package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A callback with nothing left to do.
 */
public final class SimpleCallback implements Function0 {
    public final int kind;

    public SimpleCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }
}
