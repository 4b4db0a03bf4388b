package app.core;

import kotlin.jvm.functions.Function1;

/** Tells which data indexes a parity packet covers: those in its group (index % 2). */
public final class ParityStep implements Function1 {
    public final int group;

    public ParityStep(int group) {
        this.group = group;
    }

    @Override
    public final Object invoke(Object index) {
        return ((Integer) index) % 2 == this.group;
    }
}
