package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Kind 7: the AirPlay audio session ended, so its RAOP playback is flushed. */
public final class IndexedAction implements Function0 {
    public final int kind;
    public final Object target;

    public IndexedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        ((RaopPlayback) this.target).flush();
        return Unit.INSTANCE;
    }
}
