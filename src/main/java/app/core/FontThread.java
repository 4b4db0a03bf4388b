/*
 * Runs a given task on a named thread whose OS scheduling priority is lowered before the task
 * starts.
 */
package app.core;

import android.os.Process;

public final class FontThread extends Thread {
    public final int priority;

    public FontThread(Runnable runnable) {
        super(runnable, "fonts-androidx");
        // Background thread priority.
        priority = 10;
    }

    @Override
    public final void run() {
        // setThreadPriority affects only the calling thread, so it must run here on the new thread
        // and not in the constructor.
        Process.setThreadPriority(this.priority);
        super.run();
    }
}
