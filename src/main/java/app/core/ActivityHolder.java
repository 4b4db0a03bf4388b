package app.core;

import android.os.Handler;
import android.os.Looper;

import com.ralsatro.receiver.ui.WindowsStreamActivity;

import java.lang.ref.WeakReference;

/** The WindowsStreamActivity on screen, so a session can be stopped from outside it. */
public final class ActivityHolder {
    public static final ActivityHolder INSTANCE = new ActivityHolder();
    public static WeakReference<WindowsStreamActivity> activityRef = new WeakReference<>(null);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ActivityHolder() {
    }

    /** Finishes the activity on the main thread if it still shows session id. */
    public static void stop(String id) {
        mainHandler.post(new StreamWorker(activityRef.get(), id, 2));
    }
}
