/*
 * Decides whether a requested playback session may start while another is active. A request passes
 * when nothing is active, or, in checkAdmission, when the active session has the same id.
 * Otherwise reject logs the refusal and, if announce is set, posts a busy notice to the main
 * thread, throttled through the shared lastAdmitTime.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class PlaybackAdmission {
    public static final PlaybackAdmission INSTANCE = new PlaybackAdmission();
    /**
     * Starting at Long.MIN_VALUE makes the first elapsed difference overflow to a negative number,
     * which the elapsed < 0 test accepts, so the first notice always shows.
     */
    public static long lastAdmitTime = Long.MIN_VALUE;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final boolean checkAdmission(Context context, SessionInfo info, SessionInfo activeSession, boolean announce) {
        Checks.checkParameterNotNull(context, "context");
        Checks.checkParameterNotNull(info, "requested");
        if (activeSession == null || Checks.objectsEqual(activeSession.sessionId, info.sessionId)) {
            return true;
        }
        reject(context, info, activeSession, announce);
        return false;
    }

    public final boolean tryAdmit(Context context, SessionInfo info, SessionHandle current, boolean announce) {
        Checks.checkParameterNotNull(context, "context");
        Checks.checkParameterNotNull(info, "requested");
        // Unlike checkAdmission, any ActiveSession is rejected, even one for the same session id.
        // Any other handle, null included, is admitted.
        if (!(current instanceof ActiveSession)) {
            return true;
        }
        reject(context, info, ((ActiveSession) current).info, announce);
        return false;
    }

    public final void reject(Context context, SessionInfo requested, SessionInfo activeSession, boolean announce) {
        boolean showNotice;
        Checks.checkParameterNotNull(context, "context");
        Checks.checkParameterNotNull(requested, "requested");
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (announce) {
            // The busy notice is shown at most once every 2 seconds.
            synchronized (this) {
                long elapsed = elapsedRealtime - lastAdmitTime;
                // Example: with the last notice at 10000 ms, a rejection at 11500 gives 1500 and
                // no notice, while one at 12000 gives 2000 and shows it. The lock makes the check
                // and update one step, so two concurrent rejections cannot both show a notice.
                showNotice = elapsed < 0 || elapsed >= 2000;
                if (showNotice) {
                    lastAdmitTime = elapsedRealtime;
                }
            }
            if (showNotice) {
                mainHandler.post(new PlaybackRunnable(context, 1));
            }
        }
        StringBuilder message = new StringBuilder("Rejected ");
        message.append(requested.protocol);
        message.append('/');
        message.append(requested.mediaType);
        message.append("; ");
        // With no active session to describe, the log says another request owns admission.
        message.append(activeSession != null ? activeSession.protocol + "/" + activeSession.mediaType + " remains active" : "another request owns admission");
        AppLogger.info("PlaybackSession", message.toString());
    }
}
