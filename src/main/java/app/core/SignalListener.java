/*
 * Bridges an OkHttp WebSocket to a ReceiverSession: every callback except onClosing first checks,
 * itself or through onSocketFailure's socket argument, which socket it came from, so only the
 * session's current socket drives retries, events and reconnects. parse is static and never throws
 * on missing fields, since every read uses JSONObject's opt methods with defaults or null.
 */
package app.core;

import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The browser-cast signalling socket's listener: turns each relay message into a CastEvent and
 * hands it to the session's executor; a failed or closed socket goes to the session's reconnect.
 * Messages of a socket the session has replaced are dropped.
 */
public final class SignalListener extends WebSocketListener {
    public final ReceiverSession session;

    public SignalListener(ReceiverSession session) {
        this.session = session;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // A late open from a socket the session has already replaced must not reset the retry
        // count of the new one.
        if (this.session.webSocket != webSocket) {
            return;
        }
        // A successful open clears the session's retry count, so later failures count from zero
        // again.
        this.session.retryCount = 0;
        this.session.logNative("info", "native signaling=open");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (this.session.webSocket != webSocket) {
            return;
        }
        CastEvent event;
        // Malformed JSON throws from the JSONObject constructor; the message is logged and dropped
        // before anything reaches the executor.
        try {
            event = parse(new JSONObject(text));
        } catch (Exception e) {
            this.session.logNative("warning", "native signaling=invalid-message");
            return;
        }
        // The event is handled on the session's executor rather than on OkHttp's socket callback
        // thread.
        this.session.runOnExecutor(new MultiTask(this.session, event, 6));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close handshake with normal closure code 1000; OkHttp then calls
        // onClosed, which reports the loss.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        // The close code goes into the reason text: a 1001 close gives "wss-closed-1001".
        ReceiverSession.onSocketFailure(this.session, webSocket, "wss-closed-" + code);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // The reason names the exception class: an EOFException gives "wss-EOFException".
        ReceiverSession.onSocketFailure(this.session, webSocket, "wss-" + t.getClass().getSimpleName());
    }

    /**
     * waiting {seconds}, sender-ready {epoch}, disconnected {epoch?}, error {reason}, signal
     * {payload: offer {sdp, senderName?, generation?} | candidate {candidate {candidate, sdpMid?,
     * sdpMLineIndex, usernameFragment?}, generation?} | control {action, generation?}}; anything
     * else is idle.
     */
    public static CastEvent parse(JSONObject message) {
        // optString gives "" for a missing type, which falls to the default branch and yields the
        // idle event.
        switch (message.optString("type")) {
            case "waiting":
                // -1 marks a seconds field that is missing or not a number.
                return new RoomLease(message.optInt("seconds", -1));
            case "sender-ready":
                return new PeerReady(message.optLong("epoch", 0L));
            case "disconnected":
                // epoch stays null when absent, unlike sender-ready, which turns a missing epoch
                // into 0.
                return new DisconnectedEvent(message.has("epoch") ? Long.valueOf(message.optLong("epoch")) : null);
            case "error":
                return new ErrorEvent(message.optString("reason", "unknown"));
            case "signal": {
                JSONObject payload = message.optJSONObject("payload");
                if (payload == null) {
                    return IdleEvent.INSTANCE;
                }
                // generation is read once from the payload and shared by all three signal kinds;
                // null when absent.
                Integer generation = payload.has("generation") ? Integer.valueOf(payload.optInt("generation")) : null;
                switch (payload.optString("type")) {
                    case "offer":
                        // A missing sdp becomes an empty string, not null.
                        return new Signal(new OfferMessage(payload.optString("sdp"), payload.has("senderName") ? payload.optString("senderName") : null, generation));
                    case "candidate": {
                        JSONObject candidate = payload.optJSONObject("candidate");
                        if (candidate == null) {
                            return IdleEvent.INSTANCE;
                        }
                        // sdpMLineIndex defaults to 0, a missing candidate string becomes empty,
                        // and sdpMid and usernameFragment stay null when absent.
                        return new Signal(new Candidate(new Candidate2(candidate.optInt("sdpMLineIndex", 0),
                                candidate.has("sdpMid") ? candidate.optString("sdpMid") : null, candidate.optString("candidate"),
                                candidate.has("usernameFragment") ? candidate.optString("usernameFragment") : null), generation));
                    }
                    case "control":
                        return new Signal(new ControlMessage(payload.optString("action"), generation));
                    default:
                        return IdleEvent.INSTANCE;
                }
            }
            default:
                return IdleEvent.INSTANCE;
        }
    }
}
