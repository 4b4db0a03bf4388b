package app.core;

import kotlin.jvm.functions.Function0;

/**
 * Runs a function of no arguments on whatever thread executes it. The kind only tells the callers
 * apart (0 pool task, 4 session executor, 5 delayed main-handler action, 6 video thread).
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Function0 block;

    public TaskRunnable(int kind, Function0 block) {
        this.kind = kind;
        this.block = block;
    }

    @Override
    public final void run() {
        this.block.invoke();
    }
}
