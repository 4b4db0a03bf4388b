package app.core;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Takes one stats report of a browser-cast peer: the next request may go out, and the report is
 * read on the session's executor while that peer is still the session's.
 */
public final class StatsCallback implements RTCStatsCollectorCallback {
    public final ReceiverSession session;
    public final PeerConnection connection;

    public StatsCallback(ReceiverSession session, PeerConnection connection) {
        this.session = session;
        this.connection = connection;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        ReceiverSession owner = this.session;
        owner.connecting.set(false);
        if (owner.peerConnection != this.connection || owner.closed.get()) {
            return;
        }
        owner.runOnExecutor(() -> {
            if (owner.peerConnection == this.connection) {
                owner.onStatsReport(report);
            }
            return kotlin.Unit.INSTANCE;
        });
    }
}
