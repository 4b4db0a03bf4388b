package app.core;

/** Kind 0 prunes expired subscriptions; kind 1 sends the current status to every subscriber. */
public final class ManagerRunnable implements Runnable {
    public final DlnaEventManager manager;
    public final int kind;

    public ManagerRunnable(DlnaEventManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                manager.pruneExpired();
                return;
            default:
                manager.broadcast((PlaybackStatus) manager.config.invoke());
                return;
        }
    }
}
