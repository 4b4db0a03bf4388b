/*
 * Runs one deferred receiver action chosen by kind, using first, second and third as its
 * arguments. Kinds 0 and 1 and the default branch follow the same order: register a SessionInfo in
 * SessionRegistry with an ActivityLaunchFunction, ask PlaybackAdmission to admit it, then build an
 * Intent for a display activity and launch it, removing the registration if the launch fails. Kind
 * 2 routes a mirror socket to a MirrorStream handler and releases it from the stream's clients
 * afterwards, and kind 3 sends an SDP answer over the session's WebSocket and drains the pending
 * ICE candidates. Kinds 4 and 5 delegate to a PeerSelector and a MirrorApprovalManager, and every
 * branch that finishes normally returns VoidResult.INSTANCE.
 */
package app.core;

import android.content.Intent;

import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.CastWebActivity;
import com.ralsatro.receiver.ui.ImageDisplayActivity;
import com.ralsatro.receiver.ui.WindowsStreamActivity;

import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import okhttp3.WebSocket;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import kotlin.jvm.functions.Function0;

/**
 * 受信側の遅延タスク。{@link #kind} の値で実行する処理を選び、
 * {@link #first}/{@link #second}/{@link #third} をその処理の引数として使う。
 */
public final class SessionTask implements Function0 {
    /**
     * kind selects the branch: 0 shows a Cast web page, 1 an AirPlay image, 2 serves a mirror
     * client, 3 sends an SDP answer, 4 runs a queue attempt and 5 handles a rejected mirror
     * approval. Any other value takes the Windows mirror branch. The runtime types of first,
     * second and third differ for each kind, and a mismatch fails with ClassCastException in
     * invoke().
     */
    public final int kind;
    /**
     * These hold whatever the caller passed and are cast only inside invoke, so a wrong type shows
     * up only when the task runs.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The constructor does no validation, and kind comes last in the argument list even though it
     * is declared first among the fields.
     */
    public SessionTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    // Cast の Web ページを表示する
                    CastProtocol protocol = CastProtocol.CAST;
                    MediaType sessionKind = MediaType.WEB;
                    String sessionId = (String) first;
                    SessionInfo info = new SessionInfo(sessionId, protocol, sessionKind);
                    SessionRegistry registry = SessionRegistry.INSTANCE;
                    ReceiverService service = (ReceiverService) second;
                    // Registration comes before admission because tryAdmit takes the returned
                    // handle; the last ActivityLaunchFunction argument is 0 here, 1 in the image
                    // branch and 3 in the default branch.
                    SessionHandle handle = registry.register(info, new ActivityLaunchFunction(service, sessionId, 0));
                    // Every branch that calls tryAdmit passes true as its last argument.
                    if (PlaybackAdmission.INSTANCE.tryAdmit(service, info, handle, true)) {
                        Intent intent = new Intent(service, CastWebActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        CastWebParams request = (CastWebParams) third;
                        intent.putExtra("cast_web_url", request.url);
                        intent.putExtra("cast_web_title", request.title);
                        intent.putExtra("cast_web_app_id", request.appId);
                        intent.putExtra("cast_web_session_id", sessionId);
                        // A failed launch undoes the registration, so the session id does not stay
                        // in the registry without a launched activity.
                        if (!PlaybackLauncher.launchPlayback(service, intent, "CAST")) {
                            registry.remove(sessionId);
                        }
                    }
                    return VoidResult.INSTANCE;
                }
            case 1:
                {
                    // AirPlay で受け取った画像を表示する
                    String sessionId = (String) first;
                    ReceiverService service = (ReceiverService) second;
                    byte[] image = (byte[]) third;
                    CastProtocol protocol = CastProtocol.AIRPLAY;
                    MediaType sessionKind = MediaType.IMAGE;
                    SessionInfo info = new SessionInfo(sessionId, protocol, sessionKind);
                    SessionRegistry registry = SessionRegistry.INSTANCE;
                    SessionHandle handle = registry.register(info, new ActivityLaunchFunction(service, sessionId, 1));
                    if (PlaybackAdmission.INSTANCE.tryAdmit(service, info, handle, true)) {
                        // The size check runs only after registration and admission, so an image
                        // longer than 16777216 bytes is removed from the registry before the
                        // exception reaches the caller.
                        if (image.length > 16777216) {
                            registry.remove(sessionId);
                            throw new IllegalArgumentException("image is too large");
                        }
                        // The copy is what goes into the static CastNetUtils.cachedBytes, so later writes
                        // to the caller's array do not reach the displayed image. A newer image
                        // replaces the stored one.
                        byte[] copy = Arrays.copyOf(image, image.length);
                        // The intent carries only the session id and not the bytes; the image goes
                        // through the shared cachedBytes field, which is written under syncLock.
                        synchronized (CastNetUtils.syncLock) { CastNetUtils.cachedBytes = copy; }
                        Intent intent = new Intent(service, ImageDisplayActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("image_session_id", sessionId);
                        if (!PlaybackLauncher.launchPlayback(service, intent, "AIRPLAY")) {
                            registry.remove(sessionId);
                        }
                    }
                    return VoidResult.INSTANCE;
                }
            case 2:
                {
                    // ミラーストリームのクライアントをモードに応じて処理する
                    MirrorMode mode = (MirrorMode) first;
                    MirrorStream stream = (MirrorStream) second;
                    Socket socket = (Socket) third;
                    try {
                        // Routing depends on declaration order: ordinal 0 goes to handleDataConnection,
                        // 1 to readStream with the mode itself, and 2 to acceptActiveConnection.
                        // Reordering MirrorMode constants changes the routing, and any other
                        // ordinal throws.
                        int ordinal = mode.ordinal();
                        if (ordinal != 0) {
                            if (ordinal != 1) {
                                if (ordinal != 2) {
                                    throw new UnexpectedBranchException();
                                }
                                stream.acceptActiveConnection(socket);
                            } else {
                                stream.readStream(socket, mode);
                            }
                        } else {
                            stream.handleDataConnection(socket);
                        }
                    } catch (SocketException e) {
                        // The exception is logged at debug level only when stream.running is
                        // false; otherwise it is swallowed without a log entry.
                        if (!stream.running.get()) {
                            Logger2 sink = AppLog.buffer;
                            String message = "Mirror " + mode.label + " client closed by receiver";
                            AppLog.log(LogLevel.DEBUG, "MirrorStream", message);
                        }
                    } finally {
                        // The finally block runs on every exit from the try, including
                        // UnexpectedBranchException and exceptions other than SocketException, so
                        // the socket is released from stream.clients whatever the handler did.
                        stream.clients.release(socket);
                    }
                    return VoidResult.INSTANCE;
                }
            case 3:
                {
                    // SDP answer を送信し、保留中の ICE candidate を適用する
                    ReceiverSession session = (ReceiverSession) first;
                    // The identity check skips an answer produced for a peer connection other than
                    // the session's current one, and a closed session is skipped too; in either
                    // case pendingIce is left untouched.
                    if (session.peerConnection == (PeerConnection) second && !session.closed.get()) {
                        // ready is set before the send and whether or not a WebSocket is attached.
                        session.ready = true;
                        WebSocket sender = session.webSocket;
                        if (sender != null) {
                            String description = ((SessionDescription) third).description;
                            int generation = session.generation;
                            JsonString answerType = new JsonString("answer");
                            KeyValue typeEntry = new KeyValue("type", answerType);
                            JsonString sdp = new JsonString(description);
                            KeyValue sdpEntry = new KeyValue("sdp", sdp);
                            JsonNumber generationValue = new JsonNumber(generation);
                            // LinkedHashMap keeps insertion order, so the payload entries are type
                            // answer, sdp and generation in that order, nested under payload in an
                            // outer message whose type is signal.
                            LinkedHashMap payloadMap = MapUtil.linkedMapOf(typeEntry, sdpEntry,
                                    new KeyValue("generation", generationValue));
                            JsonString signalType = new JsonString("signal");
                            KeyValue signalEntry = new KeyValue("type", signalType);
                            JsonObject payload = new JsonObject(payloadMap);
                            LinkedHashMap messageMap = MapUtil.linkedMapOf(signalEntry, new KeyValue("payload", payload));
                            JsonObject message = new JsonObject(messageMap);
                            StringBuilder builder = new StringBuilder();
                            MediaHelper.writeJsonValue(builder, message);
                            String text = builder.toString();
                            sender.send(text);
                        }
                        // The candidates are copied before pendingIce is cleared, so the loop
                        // walks a snapshot rather than the live queue while addRemoteCandidate
                        // runs.
                        Iterable candidates = CollectionUtil.toList(session.pendingIce);
                        session.pendingIce.clear();
                        for (Candidate2 candidate : (Iterable<Candidate2>) candidates) {
                            session.addRemoteCandidate(candidate);
                        }
                    }
                    return VoidResult.INSTANCE;
                }
            case 4:
                {
                    // The result of runIfOpen is written into the BooleanBox passed as first,
                    // which is how the caller reads it after the task has run.
                    boolean accepted = ((PeerSelector) second).runIfOpen((Function0) third);
                    ((BooleanBox) first).value = accepted;
                    return VoidResult.INSTANCE;
                }
            case 5:
                {
                    StagedTransport transport = ((MirrorApprovalManager) second).cancelByRequest((String) first);
                    // A null transport means there is nothing to close, so only a non-null result
                    // is logged and passed to finishSession.
                    if (transport != null) {
                        AppLog.info("ProtocolCoordinator", "AirPlay mirror approval rejected; closing staged transport");
                        ProtocolCoordinator.finishSession((MirrorStream) third, transport, true);
                    }
                    return VoidResult.INSTANCE;
                }
            default:
                {
                    // Windows の画面ミラーを表示する
                    CastProtocol protocol = CastProtocol.WINDOWS;
                    MediaType sessionKind = MediaType.SCREEN_MIRROR;
                    // Any kind other than 0 to 5 reaches this branch, which casts first to String,
                    // second to ReceiverService and third to StreamConfig.
                    String sessionId = (String) first;
                    SessionInfo info = new SessionInfo(sessionId, protocol, sessionKind);
                    SessionRegistry registry = SessionRegistry.INSTANCE;
                    ReceiverService service = (ReceiverService) second;
                    SessionHandle handle = registry.register(info, new ActivityLaunchFunction(service, sessionId, 3));
                    if (PlaybackAdmission.INSTANCE.tryAdmit(service, info, handle, true)) {
                        Intent intent = new Intent(service, WindowsStreamActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Every StreamConfig field used here, including the UDP authentication
                        // key, travels as an intent extra next to the session id.
                        StreamConfig config = (StreamConfig) third;
                        intent.putExtra("windows_video_port", config.videoPort);
                        intent.putExtra("windows_title", config.name);
                        intent.putExtra("windows_mime_type", config.mimeType);
                        intent.putExtra("windows_width", config.width);
                        intent.putExtra("windows_height", config.height);
                        intent.putExtra("windows_fps", config.fps);
                        intent.putExtra("windows_audio_port", config.audioPort);
                        intent.putExtra("windows_cursor_port", config.cursorPort);
                        intent.putExtra("windows_udp_authentication_key", config.udpAuthenticationKey);
                        intent.putExtra("windows_session_id", sessionId);
                        if (!PlaybackLauncher.launchPlayback(service, intent, "WINDOWS")) {
                            registry.remove(sessionId);
                        }
                    }
                    return VoidResult.INSTANCE;
                }
        }
    }
}
