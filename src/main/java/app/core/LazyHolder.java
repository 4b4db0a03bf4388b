package app.core;

import kotlin.jvm.functions.Function0;

/**
 * Computes its value once, on first use, from the given initializer; later calls get the same
 * value. Safe to use from several threads.
 */
public final class LazyHolder {
    private static final Object UNSET = new Object();
    private Function0 initializer;
    private volatile Object value = UNSET;

    public LazyHolder(Function0 initializer) {
        this.initializer = initializer;
    }

    public Object getValue() {
        Object current = this.value;
        if (current != UNSET) {
            return current;
        }
        synchronized (this) {
            if (this.value == UNSET) {
                this.value = this.initializer.invoke();
                this.initializer = null;
            }
            return this.value;
        }
    }
}
