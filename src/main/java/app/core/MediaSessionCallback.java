package app.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

/**
 * Base media-session callback with no-op hooks for subclasses to override. It adds its own
 * media-button handling: below API 27, headset-hook and play/pause presses become a single-tap
 * play/pause or a double-tap skip to next. attachSession must run first to set the weakly held
 * session and the handler. The lock guards both fields. doubleTapPending links a first press, the
 * delayed message 1, and resolvePendingTap.
 */
public abstract class MediaSessionCallback {
    public CodecMessageHandler handler;
    public final Object lock = new Object();
    public WeakReference sessionRef = new WeakReference(null);
    public final MediaSessionLegacyStub stub = new MediaSessionLegacyStub(this);
    public boolean doubleTapPending;

    public void onAddQueueItem(MediaItem mediaItem) {}

    public void onAddQueueItemAt(MediaItem mediaItem, int i) {}

    public void onCommand(String str, Bundle bundle, ResultReceiver resultReceiver) {}

    public void onCustomAction(String str, Bundle bundle) {}

    public void onFastForward() {}

    public boolean onMediaButtonEvent(Intent intent) {
        // From API 27 on, the event is reported as unhandled and none of the tap logic runs.
        if (Build.VERSION.SDK_INT >= 27) {
            return false;
        }
        MediaSessionWrapper session;
        Handler messageHandler;
        // The session and handler are copied under the lock and then used outside it.
        synchronized (lock) {
            session = (MediaSessionWrapper) this.sessionRef.get();
            messageHandler = this.handler;
        }
        if (session != null && messageHandler != null) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            // Only key-down events are considered. Key-up events, and intents without a key event,
            // return false.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                ControllerInfo controller = session.currentController();
                int keyCode = keyEvent.getKeyCode();
                // Any other key first settles a pending tap as a single press, then is reported as
                // unhandled.
                if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    resolvePendingTap(session, messageHandler);
                    return false;
                }
                // A repeat count of 0 is a fresh press. Auto-repeats of a held key settle any
                // pending tap and are consumed.
                if (keyEvent.getRepeatCount() == 0) {
                    // A second press within the double-tap timeout skips to the next item.
                    if (this.doubleTapPending) {
                        messageHandler.removeMessages(1);
                        this.doubleTapPending = false;
                        PlaybackState4 playbackState = session.playbackState;
                        // Actions bit 32 is PlaybackState's skip-to-next action. Without it, a
                        // double tap only cancels the pending single tap.
                        if (((playbackState == null ? 0L : playbackState.actions) & 32L) != 0L) {
                            onSkipToNext();
                        }
                    } else {
                        this.doubleTapPending = true;
                        // The first press waits the system double-tap timeout. Message 1 carries
                        // the current controller.
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1, controller), ViewConfiguration.getDoubleTapTimeout());
                    }
                } else {
                    resolvePendingTap(session, messageHandler);
                }
                return true;
            }
        }
        return false;
    }

    public void onPause() {}

    public void onPlay() {}

    public void onPlayFromMediaId(String str, Bundle bundle) {}

    public void onPlayFromSearch(String str, Bundle bundle) {}

    public void onPlayFromUri(Uri uri, Bundle bundle) {}

    public void onPrepare() {}

    public void onPrepareFromMediaId(String str, Bundle bundle) {}

    public void onPrepareFromSearch(String str, Bundle bundle) {}

    public void onPrepareFromUri(Uri uri, Bundle bundle) {}

    public void onRemoveQueueItem(MediaItem mediaItem) {}

    public void onRewind() {}

    public void onSeekTo(long j) {}

    public void onSetPlaybackSpeed(float f) {}

    public void onSetRating(Rating rating) {}

    public void onSetRatingWithExtras(Rating rating) {}

    public void onSetShuffleMode(int i) {}

    public void onSetRepeatMode(int i) {}

    public void onSkipToNext() {}

    public void onSkipToPrevious() {}

    public void onSkipToQueueItem(long j) {}

    public void onStop() {}

    public final void attachSession(MediaSessionWrapper mediaSessionWrapper, Handler handler) {
        synchronized (lock) {
            this.sessionRef = new WeakReference(mediaSessionWrapper);
            // Clearing the old handler's messages keeps a tap pending from an earlier session from
            // firing after the swap.
            Handler codecMessageHandler = this.handler;
            if (codecMessageHandler != null) {
                codecMessageHandler.removeCallbacksAndMessages(null);
            }
            // The new handler runs on the looper of the handler passed in.
            this.handler = new CodecMessageHandler(this, handler.getLooper(), 3);
        }
    }

    public final void resolvePendingTap(MediaSessionWrapper mediaSessionWrapper, Handler handler) {
        // Does nothing when no tap is pending, so it can be called on any key event.
        if (!this.doubleTapPending) {
            return;
        }
        this.doubleTapPending = false;
        handler.removeMessages(1);
        PlaybackState4 playbackState = mediaSessionWrapper.playbackState;
        long j = playbackState == null ? 0L : playbackState.actions;
        // playState 3 is PlaybackState's playing state. Mask 516 is play-pause or play, and 514 is
        // play-pause or pause. For example, playing with actions 514 calls onPause. Paused with
        // actions 4 calls onPlay. Playing with only 4 does nothing.
        boolean z = playbackState != null && playbackState.playState == 3;
        boolean z2 = (516 & j) != 0;
        boolean z3 = (j & 514) != 0;
        if (z && z3) {
            onPause();
        } else if (!z && z2) {
            onPlay();
        }
    }

}
