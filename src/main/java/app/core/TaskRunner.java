/*
 * Runs one of four actions on an Extractor, chosen by taskId. Task 0 dispatches the owner's
 * callback through its dispatcher. Task 1 only null-checks the owner, task 2 calls
 * Extractor.runPending, and any other id calls finish().
 */
package app.core;

/**
 * taskId에 따라 owner의 작업 하나를 실행한다.
 */
public final class TaskRunner implements Runnable {
    public final int taskId;
    public final Extractor owner;

    public TaskRunner(Extractor extractor, int taskId) {
        this.taskId = taskId;
        this.owner = extractor;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                Extractor parser = this.owner;
                MediaSessionCallback2 mediaSessionCallback2 = parser.callback;
                // With no callback set, task 0 does nothing.
                if (mediaSessionCallback2 != null) {
                    parser.dispatcher.dispatch(mediaSessionCallback2);
                    return;
                }
                return;
            case 1:
                this.owner.getClass();
                return;
            case 2:
                Extractor.runPending(this.owner);
                return;
            default:
                this.owner.finish();
                return;
        }
    }
}
