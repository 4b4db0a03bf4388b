/*
 * Carries a message to an internal player. send marks it delivered and posts it to the player's
 * handler as message 14 when the player is unreleased and its playback thread is alive. Otherwise
 * send logs a warning and wakes waiters.
 */
package app.core;

import android.os.Looper;

public final class PlayerMessage {

    public final MessageSender sender;
    public final MessageTarget target;
    public final Looper looper;

    public int type;
    public Object payload;
    public boolean delivered;

    public PlayerMessage(
            MessageSender sender,
            MessageTarget target,
            Timeline2 timeline,
            int defaultType,
            Looper looper) {
        this.sender = sender;
        this.target = target;
        this.looper = looper;
    }

    public final synchronized void notifyDelivered(boolean success) {
        // Wakes every thread waiting on this message's monitor.
        notifyAll();
    }

    /**
     * Sends the message to the internal player, or drops it when the player has already been released.
     */
    public final void send() {
        // delivered is set before dispatch, so a second send fails this check.
        Checks.checkState(!delivered);
        delivered = true;
        // sender must be an InternalPlayer, or this cast throws.
        InternalPlayer player = (InternalPlayer) sender;
        if (!player.released && player.playbackLooper.getThread().isAlive()) {
            player.handler.obtainMessage(14, this).sendToTarget();
        } else {
            SharedUtils.logWarning("ExoPlayerImplInternal", "Ignoring messages sent after release.");
            notifyDelivered(false);
        }
    }

}
