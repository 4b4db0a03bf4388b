package app.core;

import kotlin.jvm.functions.Function1;

/**
 * A function of one argument. Implementers name their body invoke, apply, accept, execute or
 * transform; each of these names calls on to the next until it reaches the one the implementer
 * wrote, so callers may use any of them. An implementer must write exactly one.
 */
public interface Transform extends Function1 {

    @Override
    default Object invoke(Object value) {
        return apply(value);
    }

    default Object apply(Object value) {
        return accept(value);
    }

    default Object accept(Object value) {
        return execute(value);
    }

    default Object execute(Object value) {
        return transform(value);
    }

    default Object transform(Object value) {
        return invoke(value);
    }
}
