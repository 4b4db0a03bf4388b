/*
 * Starts a playback activity from a possibly background context. When Android would block that
 * start, it posts a notification that opens the overlay-permission settings screen instead.
 * launchPlayback calls startActivity only when canLaunchDirectly passes; otherwise it hands off to
 * showOverlayPermissionNotification. That method rate-limits itself through lock and
 * lastLaunchMillis, which are shared across threads. It posts notification id 1002, which
 * cancelNotification removes.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.ralsatro.receiver.RalsatroApplication;
import com.ralsatro.receiver.R;

public abstract class PlaybackLauncher {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Object lock = new Object();
    /**
     * Starts at Long.MIN_VALUE so the first rate-limit check always passes. nowMs minus this value
     * overflows to a negative delta, which the check treats as outside the window.
     */
    public static long lastLaunchMillis = Long.MIN_VALUE;

    /**
     * Returns false only when three things hold: the SDK is 29 or higher, the application reports
     * no started activities (or is not a RalsatroApplication), and overlay permission is not
     * granted. Example: SDK 33, zero started activities and no overlay permission give BLOCKED, so
     * the result is false.
     */
    public static boolean canLaunchDirectly(Context context) {
        MediaUtil.checkParameterNotNull(context, "context");
        Context applicationContext = context.getApplicationContext();
        RalsatroApplication application = applicationContext instanceof RalsatroApplication ? (RalsatroApplication) applicationContext : null;
        int sdk = Build.VERSION.SDK_INT;
        int i;
        if (application != null && application.startedActivities > 0) {
            i = 1;
        } else {
            i = 0;
        }

        boolean canDrawOverlays = Settings.canDrawOverlays(context);
        PlaybackMode playbackMode = PlaybackMode.DIRECT;

        // From Android 10 on, background activity starts need a visible activity or the overlay permission.
        return (sdk >= 29 && i == 0 && !canDrawOverlays ? PlaybackMode.BLOCKED : playbackMode) == playbackMode;
    }


    public static boolean launchPlayback(Context context, Intent intent, String sourceName) {
        MediaUtil.checkParameterNotNull(context, "context");
        MediaUtil.checkParameterNotNull(sourceName, "sourceName");

        if (!canLaunchDirectly(context)) {
            showOverlayPermissionNotification(context, sourceName);
            return false;
        }

        // Holds either Boolean.TRUE or a Failure wrapping whatever startActivity threw. The final
        // cast works because a failure is replaced by Boolean.FALSE.
        Object result;
        try {
            context.startActivity(intent);
            result = Boolean.TRUE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable failure = ResultHelper.asThrowable(result);
        if (failure != null) {
            AppLogger.warnWithCause("PlaybackLaunch", "Unable to open incoming playback", failure);
            result = Boolean.FALSE;
        }
        return (Boolean) result;
    }

    public static void showOverlayPermissionNotification(Context context, String sourceName) {
        MediaUtil.checkParameterNotNull(context, "context");
        MediaUtil.checkParameterNotNull(sourceName, "sourceName");

        long nowMs = SystemClock.elapsedRealtime();
        boolean launchAllowed = false;

        // Show the notification at most once every two seconds.
        synchronized (lock) {
            long delta = nowMs - lastLaunchMillis;
            // A negative delta, from the initial value or from a stored reading newer than now,
            // counts as outside the window. Example: last 10000 and now 11500 give delta 1500, so
            // the call is suppressed; now 12000 gives 2000, so it is allowed.
            if (!(delta >= 0 && delta < 2000)) {
                launchAllowed = true;
            }
            if (launchAllowed) {
                lastLaunchMillis = nowMs;
            }
        }

        if (!launchAllowed) return;

        // On Android 13 and later, a missing POST_NOTIFICATIONS grant skips the notification and
        // only logs. The main-thread post and the warning below still run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            AppLogger.warn("PlaybackLaunch", "Incoming playback notification permission is missing");
        } else {
            NotificationManager manager = context.getSystemService(NotificationManager.class);

            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioTrackHelper.prepare();
                    NotificationChannel channel = AudioTrackHelper.createPlaybackChannel(context.getString(R.string.incoming_playback_channel_name));
                    channel.setDescription(context.getString(R.string.incoming_playback_channel_description));
                    manager.createNotificationChannel(channel);
                }

                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + context.getPackageName()));
                // Reusing the same request code with FLAG_UPDATE_CURRENT keeps a single
                // PendingIntent. Android 12 and later require a mutability flag.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = AudioTrackHelper.newNotificationBuilder(context);
                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.incoming_playback_background_blocked_title))
                        .setContentText(context.getString(R.string.incoming_playback_background_blocked_message, sourceName))
                        .setContentIntent(pendingIntent)
                        .setCategory(Notification.CATEGORY_ERROR)
                        .setAutoCancel(true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder.setPriority(Notification.PRIORITY_HIGH);
                }

                // Reusing id 1002 replaces an earlier notification instead of stacking copies.
                manager.notify(1002, builder.build());
            }
        }
        // Runs whenever the rate limit allowed this call, even when notification permission or the
        // manager is missing.
        mainHandler.post(new PlaybackRunnable(context, 0));
        Logger2 logBuffer = AppLogger.buffer;
        AppLogger.warn("PlaybackLaunch", "Background casting blocked because overlay permission is missing source=".concat(sourceName));
    }

    public static void cancelNotification(Context context) {
        MediaUtil.checkParameterNotNull(context, "context");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(1002);
        }
    }
}
