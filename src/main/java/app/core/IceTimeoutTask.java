package app.core;

/**
 * Timed work of a browser-cast session. Kind 0 releases the session's WebRTC objects after stop
 * (on its executor), kind 1 is the connect / ICE timeout, which restarts the peer, kind 2
 * reconnects the signalling socket after a failure.
 */
public final class IceTimeoutTask implements Runnable {
    public final ReceiverSession session;
    public final int kind;

    public IceTimeoutTask(ReceiverSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ReceiverSession owner = this.session;
        switch (this.kind) {
            case 0:
                owner.resetSession();
                owner.peerConnectionFactory.dispose();
                owner.eglBase.release();
                return;
            case 1:
                owner.runOnExecutor(new FailureTask(owner, 0));
                return;
            default:
                if (!owner.closed.get()) {
                    owner.connect();
                }
        }
    }
}
