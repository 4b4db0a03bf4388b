package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebSettings;

/**
 * Calls that exist only on newer Android versions, kept apart so callers check the version
 * first: notification channels (API 26), WebView settings and not-exported receivers (API 33).
 */
public final class AudioTrackHelper {
    /** Channel of the receiver service's ongoing notification. */
    public static final String RECEIVER_CHANNEL_ID = "ralsatro_receiver";
    /** Channel of the notice that an incoming playback could not open its screen. */
    public static final String PLAYBACK_CHANNEL_ID = "ralsatro_incoming_playback";

    private AudioTrackHelper() {
    }

    /** Nothing has to be set up before the channel calls; callers keep this call. */
    public static void prepare() {
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(RECEIVER_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, RECEIVER_CHANNEL_ID);
    }

    public static NotificationChannel createPlaybackChannel(String name) {
        return new NotificationChannel(PLAYBACK_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, PLAYBACK_CHANNEL_ID);
    }

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The web receiver's WebView: scripts and DOM storage on, no file or content access, media
     * may start without a user gesture.
     */
    public static void configureWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }
}
