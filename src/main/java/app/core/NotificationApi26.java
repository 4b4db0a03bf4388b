package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The update notification's channel, for API 26 and later.
 */
public final class NotificationApi26 {
    public static final String UPDATE_CHANNEL_ID = "ralsatro_updates";

    private NotificationApi26() {
    }

    /** Called before the channel is built, so this class is loaded only on API 26 and later. */
    public static void loadChannelApi() {
    }

    public static NotificationChannel newUpdateChannel(String name) {
        return new NotificationChannel(UPDATE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, UPDATE_CHANNEL_ID);
    }
}
