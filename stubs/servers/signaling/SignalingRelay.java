// Stand-in for the browser-cast signalling server (an outside host): a WebSocket relay of rooms with a receiver and a sender, on MockWebServer.
package signaling;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Clients connect to /?room=<code>&role=receiver|sender[&receiverProfile=...]. A receiver that
 * joins gets {"type":"waiting","seconds":n} (the room's remaining life) and, once a sender is in,
 * {"type":"sender-ready","epoch":e} (e counts the senders that joined the room); messages of type
 * "signal" are passed to the other side unchanged; when one side leaves the other gets
 * {"type":"disconnected"} (with the sender's epoch for the receiver); a room whose time runs out
 * before a sender joins sends {"type":"error","reason":"room-expired"}; other messages are
 * answered with {"type":"idle"}. A request without room or role gets 400.
 */
public final class SignalingRelay implements AutoCloseable {
    private static final class Room {
        final String code;
        WebSocket receiver;
        WebSocket sender;
        long senderEpoch;
        String receiverProfile;
        long expiresAtMs;
        ScheduledFuture<?> expiry;

        Room(String code) {
            this.code = code;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Room> rooms = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling-relay-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final int roomSeconds;

    public SignalingRelay(int roomSeconds) {
        this.roomSeconds = roomSeconds;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                String room = url == null ? null : url.queryParameter("room");
                String role = url == null ? null : url.queryParameter("role");
                if (room == null || room.isEmpty() || !("receiver".equals(role) || "sender".equals(role))) {
                    return new MockResponse().setResponseCode(400);
                }
                String profile = url.queryParameter("receiverProfile");
                return new MockResponse().withWebSocketUpgrade(new Member(room, "receiver".equals(role), profile));
            }
        });
    }

    /** Serves wss with this socket factory's certificate; call before start. */
    public void useHttps(SSLSocketFactory sslSocketFactory) {
        server.useHttps(sslSocketFactory, false);
    }

    /** Starts on a free loopback port. */
    public void start() throws IOException {
        server.start();
    }

    /** The endpoint to give the receiver: ws(s)://host:port/ (the scheme follows useHttps). */
    public String endpoint(boolean secure) {
        return (secure ? "wss://" : "ws://") + server.getHostName() + ":" + server.getPort() + "/";
    }

    /** The profile the room's receiver announced, or null. */
    public synchronized String receiverProfile(String room) {
        Room current = rooms.get(room);
        return current == null ? null : current.receiverProfile;
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        server.shutdown();
    }

    private synchronized Room room(String code) {
        return rooms.computeIfAbsent(code, Room::new);
    }

    private static void send(WebSocket socket, JSONObject message) {
        if (socket != null) {
            socket.send(message.toString());
        }
    }

    private static JSONObject event(String type) {
        try {
            return new JSONObject().put("type", type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Member extends WebSocketListener {
        private final String code;
        private final boolean receiver;
        private final String profile;

        Member(String code, boolean receiver, String profile) {
            this.code = code;
            this.receiver = receiver;
            this.profile = profile;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Room room = room(code);
            synchronized (SignalingRelay.this) {
                try {
                    if (receiver) {
                        room.receiver = webSocket;
                        room.receiverProfile = profile;
                        if (room.sender == null) {
                            long now = System.currentTimeMillis();
                            if (room.expiresAtMs == 0L) {
                                room.expiresAtMs = now + roomSeconds * 1000L;
                                room.expiry = timer.schedule(() -> expire(room), roomSeconds, TimeUnit.SECONDS);
                            }
                            long seconds = Math.max(0L, (room.expiresAtMs - now + 999L) / 1000L);
                            send(webSocket, event("waiting").put("seconds", seconds));
                        } else {
                            send(webSocket, event("sender-ready").put("epoch", room.senderEpoch));
                        }
                    } else {
                        room.sender = webSocket;
                        room.senderEpoch++;
                        if (room.expiry != null) {
                            room.expiry.cancel(false);
                            room.expiry = null;
                        }
                        if (room.receiver != null) {
                            send(room.receiver, event("sender-ready").put("epoch", room.senderEpoch));
                        } else {
                            send(webSocket, event("waiting"));
                        }
                    }
                } catch (Exception e) {
                    webSocket.close(1011, "relay-error");
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Room room = room(code);
            WebSocket other;
            synchronized (SignalingRelay.this) {
                other = receiver ? room.sender : room.receiver;
            }
            String type;
            try {
                type = new JSONObject(text).optString("type");
            } catch (Exception e) {
                type = "";
            }
            if ("signal".equals(type)) {
                if (other != null) {
                    other.send(text);
                }
            } else {
                send(webSocket, event("idle"));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            left(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            left(webSocket);
        }

        private void left(WebSocket webSocket) {
            Room room = room(code);
            synchronized (SignalingRelay.this) {
                try {
                    if (receiver && room.receiver == webSocket) {
                        room.receiver = null;
                        send(room.sender, event("disconnected"));
                    } else if (!receiver && room.sender == webSocket) {
                        room.sender = null;
                        send(room.receiver, event("disconnected").put("epoch", room.senderEpoch));
                    }
                } catch (Exception ignored) {
                    // The other side is gone too.
                }
            }
        }
    }

    private void expire(Room room) {
        synchronized (this) {
            if (room.sender != null) {
                return;
            }
            try {
                send(room.receiver, event("error").put("reason", "room-expired"));
            } catch (Exception ignored) {
                // Nothing to tell.
            }
            if (room.receiver != null) {
                room.receiver.close(1000, "room-expired");
            }
            rooms.remove(room.code);
        }
    }
}
