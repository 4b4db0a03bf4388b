package app.core;

import kotlin.jvm.functions.Function2;

/**
 * A function of two arguments. Implementers name their body invoke or combine; each of these names
 * calls on to the other until it reaches the one the implementer wrote, so callers may use either.
 * An implementer must write exactly one.
 */
public interface SuspendFunction extends Function2 {

    @Override
    default Object invoke(Object first, Object second) {
        return combine(first, second);
    }

    default Object combine(Object first, Object second) {
        return invoke(first, second);
    }
}
