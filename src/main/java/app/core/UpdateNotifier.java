/*
 * Posts one notification for an available update, at most once per version code. notifyUpdate
 * returns early unless the result is a required or optional update newer than the last notified
 * version, and unless notifications are permitted on API 33 and above. It then creates the channel
 * on API 26 and above and posts a notification that opens UpdateActivity. Finally it stores the
 * version code. The static executor and flag are not used by notifyUpdate.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.update.UpdateActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UpdateNotifier {
    public static final ExecutorService notifyExecutor;
    public static final AtomicBoolean notifiedFlag;

    static {
        notifyExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        notifiedFlag = new AtomicBoolean(false);
    }

    public static void notifyUpdate(Context context, UpdateCheckResult result, PreferencesStore preferencesStore) {
        if (result.status != UpdateStatus.REQUIRED_UPDATE && result.status != UpdateStatus.OPTIONAL_UPDATE) {
            return;
        }
        UpdateInfo updateInfo = result.info;
        SharedPreferences sharedPreferences = preferencesStore.preferences;
        // Each version is announced only once
        if (sharedPreferences.getInt("last_notified_version", 0) >= updateInfo.versionCode) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // checkSelfPermission returns 0 when the permission is granted.
        if (sdkInt >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
        if (sdkInt >= 26) {
            NotificationApi26.loadChannelApi();
            notificationManager.createNotificationChannel(NotificationApi26.newUpdateChannel(context.getString(R.string.update_notification_channel)));
        }
        // The flags are PendingIntent.FLAG_IMMUTABLE and FLAG_UPDATE_CURRENT, so an existing
        // intent is reused with updated extras.
        PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, UpdateActivity.class), 67108864 | 134217728);
        // The fixed id 1003 replaces any earlier update notification instead of adding another.
        notificationManager.notify(1003, (sdkInt >= 26 ? NotificationApi26.newBuilder(context) : new Notification.Builder(context)).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(context.getString(R.string.update_available_title, updateInfo.versionName)).setContentText(context.getString(result.status == UpdateStatus.REQUIRED_UPDATE ? R.string.update_required_notification : R.string.update_optional_notification)).setContentIntent(activity).setAutoCancel(true).build());
        // The version is stored only after notify, with an asynchronous apply, so an early return
        // leaves it to be announced later.
        sharedPreferences.edit().putInt("last_notified_version", updateInfo.versionCode).apply();
    }
}
