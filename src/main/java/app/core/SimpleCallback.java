package app.core;

import kotlin.Unit;

/**
 * A callback with nothing left to do.
 */
public final class SimpleCallback implements Task2 {
    public final int kind;

    public SimpleCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }
}
