package app.core;

import android.content.Context;
import android.widget.Toast;

import com.ralsatro.receiver.R;

/**
 * Short notices posted to the main thread: kind 0 says a cast could not open its screen from the
 * background, kind 1 that the receiver is busy with another cast.
 */
public final class PlaybackRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public PlaybackRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        int message = kind == 0 ? R.string.incoming_playback_background_blocked_toast : R.string.playback_busy_notice;
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
