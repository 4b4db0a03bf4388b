package app.core;

import kotlin.jvm.functions.Function0;

/**
 * A function of no arguments. Implementers name their body invoke, run, call, execute, compile or
 * load; each of these names calls on to the next until it reaches the one the implementer wrote,
 * so callers may use any of them. An implementer must write exactly one.
 */
public interface Task2 extends Function0 {

    @Override
    default Object invoke() {
        return run();
    }

    default Object run() {
        return call();
    }

    default Object call() {
        return execute();
    }

    default Object execute() {
        return compile();
    }

    default Object compile() {
        return load();
    }

    default Object load() {
        return invoke();
    }

    default Object get() {
        return invoke();
    }
}
