package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The receiver's published state, shared by the service and the screens: run status, the
 * protocols running, and why it stopped. Listeners hear of each update on the main thread.
 */
public final class CastState {
    public static final CopyOnWriteArraySet<StateListener> listeners = new CopyOnWriteArraySet<>();
    public static volatile CastStatus status = CastStatus.STOPPED;
    public static volatile Set<CastProtocol> activeProtocols = Collections.emptySet();
    /** The protocols now serving senders, each of which describes itself for diagnostics. */
    public static volatile Set<CastProtocol> clients = activeProtocols;
    public static volatile SubscriptionState reason = SubscriptionState.NONE;

    private CastState() {
    }

    public static void publish(CastStatus status) {
        update(status, Collections.emptySet(), SubscriptionState.NONE);
    }

    public static void publish(CastStatus status, Set<CastProtocol> protocols) {
        update(status, protocols, SubscriptionState.NONE);
    }

    public static void publish(CastStatus status, Set<CastProtocol> protocols, SubscriptionState reason) {
        update(status, protocols, reason);
    }

    public static void update(CastStatus newStatus, Set<CastProtocol> protocols, SubscriptionState newReason) {
        synchronized (CastState.class) {
            status = newStatus;
            activeProtocols = Collections.unmodifiableSet(new LinkedHashSet<>(protocols));
            clients = activeProtocols;
            reason = newReason;
        }
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null || mainLooper.isCurrentThread()) {
            notifyListeners();
        } else {
            new Handler(mainLooper).post(CastState::notifyListeners);
        }
    }

    private static void notifyListeners() {
        for (StateListener listener : listeners) {
            listener.onStateChanged();
        }
    }
}
