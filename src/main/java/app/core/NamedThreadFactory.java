/*
 * Creates named threads for executors, choosing each name from an integer kind and an optional
 * owner. With an owner, kind 0 gets a fixed events name and any other kind uses the owner's string
 * form. Without an owner, kinds 0 to 12 each map to a fixed name, and any other value gets the
 * default video name. Every thread is set as a daemon except kind 12 without an owner, which
 * inherits daemon status from the thread that creates it.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int threadKind;
    public final Object owner;

    /**
     * Leaves owner null, so newThread picks the name from the kind switch alone.
     */
    public NamedThreadFactory(int threadKind) {
        this.threadKind = threadKind;
        this.owner = null;
    }

    /** Names threads for an owner: kind 0 the DLNA event manager, any other kind the owner string. */
    public NamedThreadFactory(int threadKind, Object owner) {
        this.threadKind = threadKind;
        this.owner = owner;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread;

        // The owner check runs before the switch, so a factory built with an owner never reaches
        // the kind table, even for kinds 1 to 12.
        if (this.owner != null) {
            thread = new Thread(runnable, this.threadKind == 0 ? "ralsatro-dlna-events" : String.valueOf(this.owner));
            thread.setDaemon(true);
            return thread;
        }
        switch (this.threadKind) {
            case 0:
                thread = new Thread(runnable, "ralsatro-update-check");
                break;
            case 1:
                thread = new Thread(runnable, "ralsatro-browser-entitlement");
                break;
            case 2:
                thread = new Thread(runnable, "ralsatro-image-decode");
                break;
            case 3:
                thread = new Thread(runnable, "ralsatro-legal-consent");
                break;
            case 4:
                thread = new Thread(runnable, "ralsatro-mirror-decoder");
                break;
            case 5:
                thread = new Thread(runnable, "ralsatro-mirror-io");
                break;
            case 6:
                thread = new Thread(runnable, "ralsatro-native-browser-cast");
                break;
            case 7:
                thread = new Thread(runnable, "ralsatro-purchase");
                break;
            case 8:
                thread = new Thread(runnable, "ralsatro-raop-audio");
                break;
            case 9:
                thread = new Thread(runnable, "ralsatro-entitlement-refresh");
                break;
            case 10:
                thread = new Thread(runnable, "ralsatro-receiver-start");
                break;
            case 11:
                thread = new Thread(runnable, "ralsatro-update-ui");
                break;
            case 12:
                // Returns directly and skips setDaemon, so this thread has the same daemon status
                // as the thread calling newThread.
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
            // Negative kinds and kinds above 12 all end up here.
            default:
                thread = new Thread(runnable, "ralsatro-windows-video");
                break;
        }

        thread.setDaemon(true);
        return thread;
    }
}
