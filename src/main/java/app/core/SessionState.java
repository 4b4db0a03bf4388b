/*
 * Holds the current playback command in a static field guarded by lock. clearSession clears it
 * only when it equals a command built from the given id and sessionId, so a stale clear leaves a
 * newer command in place.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class SessionState {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static PlaybackCommand session;
    public static final Object lock = new Object();
    public static volatile WeakReference currentRef = new WeakReference(null);

    public static void clearSession(long id, String sessionId) {
        MediaUtil.checkParameterNotNull(sessionId, "sessionId");
        synchronized (lock) {
            PlaybackCommand playbackCommand = session;
            PlaybackCommand expected = new PlaybackCommand(id, sessionId);
            if (MediaUtil.objectsEqual(playbackCommand, expected)) {
                session = null;
            }
        }
    }
}
