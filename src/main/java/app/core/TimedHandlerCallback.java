package app.core;

import android.os.Handler;
import android.os.Message;

/**
 * Handler callback that passes frame timestamps on to its {@link PlaybackController} while this
 * callback is still the controller's active one.
 */
public final class TimedHandlerCallback implements Handler.Callback {

    public final PlaybackController owner;
    public final Handler handler;

    public TimedHandlerCallback(PlaybackController owner, FrameNotifier dispatcher) {
        this.owner = owner;
        this.handler = Constants.createHandler(this);
        // The callback registers itself with the dispatcher, and messages come in on this handler.
        dispatcher.setListener(this, handler);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only message code 0 carries a timestamp. Other codes are left for other handlers.
        if (message.what != 0) {
            return false;
        }

        // arg2 is masked so that its sign bit does not overwrite arg1. For example, arg1 = 1 and
        // arg2 = -1 give 0x1FFFFFFFF.
        long timestampUs = (((long) message.arg1) << 32) | (((long) message.arg2) & 0xFFFFFFFFL);
        dispatchTimestamp(timestampUs);
        return true;
    }

    public final void dispatchTimestamp(long timestampUs) {
        // Ignore callbacks once this is no longer the active callback or there is no renderer.
        if (this != owner.activeCallback || owner.renderer == null) {
            return;
        }

        try {
            // Long.MAX_VALUE marks end of stream rather than a real time.
            if (timestampUs == Long.MAX_VALUE) {
                owner.endOfStream = true;
            } else {
                owner.applyTimestamp(timestampUs);
            }
        } catch (RenderException error) {
            // The error is stored on the owner instead of being thrown out of the handler.
            owner.lastError = error;
        }
    }
}
