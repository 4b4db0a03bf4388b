package app.core;

import android.os.Handler;
import android.os.Looper;

import com.ralsatro.receiver.ui.CastWebActivity;

import java.lang.ref.WeakReference;

/**
 * The Cast web screen now showing (weakly held) and the main-thread handler that work for it is
 * posted to.
 */
public final class CastWebHolder {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static WeakReference<CastWebActivity> activityRef = new WeakReference<>(null);

    private CastWebHolder() {
    }
}
