/*
 * Creates threads that share one fixed name and the daemon flag given at construction.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory2 implements ThreadFactory {
    public final String name;
    public final boolean daemon;

    public NamedThreadFactory2(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(Runnable r) {
        String name = this.name;
        // The name is checked on each call rather than in the constructor, so a null name fails
        // only when a thread is first requested.
        MediaUtil.checkParameterNotNull(name, "$name");
        Thread t = new Thread(r, name);
        t.setDaemon(this.daemon);
        return t;
    }
}
