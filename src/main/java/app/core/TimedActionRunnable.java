/*
 * Runs one action on a SessionController chosen by mode: 0 calls onTimerFired, and any other mode
 * calls setRunning(false).
 */
package app.core;

public final class TimedActionRunnable implements Runnable {
    public final int mode;
    public final SessionController controller;

    public TimedActionRunnable(SessionController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.controller.onTimerFired();
                return;
            // Every nonzero mode stops the controller, not just one particular value.
            default:
                this.controller.setRunning(false);
                return;
        }
    }
}
