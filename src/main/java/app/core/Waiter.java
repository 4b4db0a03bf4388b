package app.core;

public final class Waiter {
    // Marker waiter that carries no thread.
    public static final Waiter SENTINEL = new Waiter(0);

    public volatile Waiter next;
    public volatile Thread thread;

    public Waiter() {
        // Binds this waiter to the thread that constructs it, written through the shared atomic
        // helper.
        FutureSync.atomicHelper.putThread(this, Thread.currentThread());
    }

    // Leaves the thread unset.
    public Waiter(int marker) { }
}
