package app.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * The image screen on show, if any, and the main-thread handler that stops it for a session.
 */
public final class ImageDisplayHolder {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile WeakReference activityRef = new WeakReference(null);

    private ImageDisplayHolder() {
    }
}
