/*
 * Executor that forwards runnables either to an Android Handler or to an Extractor's handler,
 * chosen by kind.
 */
package app.core;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class ExecutorAdapter implements Executor {
    public final Object target;
    public final int kind;

    public ExecutorAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Kind 0 needs target to be a Handler and posts to it; any other kind needs an Extractor
        // and goes through Constants.postOrRun with its handler.
        switch (this.kind) {
            case 0:
                ((Handler) this.target).post(runnable);
                return;
            default:
                Constants.postOrRun(((Extractor) this.target).handler, runnable);
                return;
        }
    }
}
