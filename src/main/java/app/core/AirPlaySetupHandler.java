/*
 * Parses each SETUP body as a binary plist and answers with a binary plist of ports taken from the
 * shared StreamPorts. Mirror streams go through onMirrorReady, which hands the staged keys and the
 * StreamStarter to the approval flow. Audio streams go through the SessionRelay, and
 * onAudioStopped later undoes what that relay registered. A mirror stream leaves its session id in
 * pendingSessionId, which close reads when the control connection ends, so an approval still
 * pending can be cancelled. A refusal ends the request with an empty-bodied error response.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Answers SETUP for one control connection. The first SETUP (no streams) answers the event and
 * timing ports; a stream of type 110 stages a mirror session and asks the TV's approval; a stream
 * of type 96 hands the audio parameters on and answers the RTP data and control ports. Streams
 * need et 0: FairPlay-encrypted keys are refused, as FairPlay cannot be had here.
 */
public final class AirPlaySetupHandler implements AutoCloseable {
    public final FairPlayCodec fairPlay;
    public final StreamPorts ports;
    public final String publicKey;
    public final ActionHandler actionHandler;
    public final AirPlayApprovalFlow approvalFlow;
    public final StreamStarter streamStarter;
    public final SessionRelay onAudioConfigured;
    public final Function0 onAudioStopped;
    public final HandlerTask onMirrorStopped;
    public final HandlerTask onMirrorTeardown;
    public final ReceiverTask onMirrorCancelled;
    public final Function1 onMirrorReady;
    /**
     * Fixed for the handler's lifetime, so every mirror stream staged on this connection reuses
     * the same id; it is the value pendingSessionId holds and close cancels.
     */
    public final String sessionId;
    /**
     * Null until a type-110 stream is staged, then that mirror session id.
     */
    public final AtomicReference pendingSessionId;
    /**
     * The et of the latest SETUP without streams, or null when it had none; volatile because it is
     * written on the request thread and may be read elsewhere.
     */
    public volatile Long encryptionType;

    public AirPlaySetupHandler(FairPlayCodec fairPlay, StreamPorts ports, String publicKey, ActionHandler actionHandler, AirPlayApprovalFlow approvalFlow, StreamStarter streamStarter, SessionRelay sessionRelay, ProtocolTask audioStopped, HandlerTask mirrorStopped, HandlerTask mirrorTeardown, ReceiverTask mirrorCancelled, int defaults) {
        this.fairPlay = fairPlay;
        this.ports = ports;
        this.publicKey = publicKey;
        this.actionHandler = actionHandler;
        this.approvalFlow = approvalFlow;
        this.streamStarter = streamStarter;
        this.onAudioConfigured = sessionRelay;
        this.onMirrorStopped = mirrorStopped;
        this.onMirrorTeardown = mirrorTeardown;
        this.onMirrorCancelled = mirrorCancelled;
        this.sessionId = "airplay-mirror-" + UUID.randomUUID();
        this.pendingSessionId = new AtomicReference();
        // Stopping audio also ends the audio session SessionRelay opened, so the next audio stream
        // asks for admission again.
        this.onAudioStopped = new Function0() {
            @Override
            public Object invoke() {
                // The caller's stop task runs first; only then is the audio session the relay
                // opened, if any, released.
                audioStopped.invoke();
                String audioSession = sessionRelay.sessionId;
                if (audioSession != null) {
                    // Cleared before removal, so a second stop finds null and skips the release.
                    sessionRelay.sessionId = null;
                    synchronized (sessionRelay.lock) {
                        sessionRelay.audioActive.value = false;
                    }
                    SessionRegistry.INSTANCE.remove(audioSession);
                }
                return Unit.INSTANCE;
            }
        };
        // Asks the TV to approve the mirror session whose keys were just published; the
        // admission is the answer.
        this.onMirrorReady = new Function1() {
            @Override
            public Object invoke(Object keys) {
                return approvalFlow.invoke(keys, streamStarter);
            }
        };
    }

    public final RtspResponse handleSetup(RtspRequest request) {
        Value root;
        // Any parse failure, including an empty or malformed body, becomes null and so a 400,
        // instead of propagating.
        try {
            root = BinaryPlist.parse(request.body);
        } catch (Throwable e) {
            root = null;
        }
        // Only a dictionary at the root is accepted; an array or scalar root gets 400.
        if (!(root instanceof CounterStore)) {
            return new RtspResponse(400, "Bad Request", EmptyHeaders.EMPTY, new byte[0]);
        }
        CounterStore body = (CounterStore) root;
        Object streamsValue = body.values.get("streams");
        // No streams array marks the first SETUP: et is recorded and only the event and timing
        // ports are answered.
        if (!(streamsValue instanceof PlistArray)) {
            Long et = body.getCount("et");
            this.encryptionType = et;
            // Refusal needs both a non-zero et and an ekey; for example et=0, or et=3 without
            // ekey, passes and gets the ports.
            if (et != null && et != 0L && body.values.get("ekey") != null) {
                AppLogger.warn("AirPlaySetup", "SETUP refused: FairPlay-encrypted stream et=" + et);
                return new RtspResponse(403, "Forbidden", EmptyHeaders.EMPTY, new byte[0]);
            }
            LinkedHashMap reply = new LinkedHashMap();
            reply.put("eventPort", new CounterEntry(this.ports.eventPort));
            reply.put("timingPort", new CounterEntry(this.ports.timingPort));
            return buildBinaryPlistResponse(new CounterStore(reply), EmptyHeaders.EMPTY);
        }
        ArrayList<Value> answered = new ArrayList<>();
        // Entries that are not dictionaries, lack a type, or have a type other than 110 or 96 are
        // skipped without a reply entry, so the reply may list fewer streams than were sent.
        for (Value stream : ((PlistArray) streamsValue).values) {
            if (!(stream instanceof CounterStore)) {
                continue;
            }
            CounterStore streamDict = (CounterStore) stream;
            Long type = streamDict.getCount("type");
            if (type == null) {
                continue;
            }
            LinkedHashMap streamReply = new LinkedHashMap();
            streamReply.put("type", new CounterEntry(type));
            if (type == 110L) {
                // The keys carry only the session id, the other three fields null, and are made
                // current before approval is asked.
                FairPlayKeys keys = new FairPlayKeys(this.sessionId, null, null, null);
                // Set before the approval call so that close, arriving while the approval is still
                // pending, can cancel it.
                this.pendingSessionId.set(this.sessionId);
                FairPlaySession.setCurrent(keys);
                Admission admission = (Admission) this.onMirrorReady.invoke(keys);
                // Any answer but ACCEPTED fails the whole SETUP, even when earlier streams in the
                // same request were already answered.
                if (admission != Admission.ACCEPTED) {
                    return refusal(admission, "mirror");
                }
                streamReply.put("dataPort", new CounterEntry(this.ports.mirrorDataPort));
            } else if (type == 96L) {
                Long ct = streamDict.getCount("ct");
                // ct defaults to 8; spf then defaults to 480 for codec 8 and 352 otherwise, and sr
                // to 44100. The stream gets two channels, no key or IV, and empty format bytes.
                // For example, ct=2 without spf gives frames of 352 samples.
                int codecId = ct != null ? ct.intValue() : 8;
                Long spf = streamDict.getCount("spf");
                Long sr = streamDict.getCount("sr");
                AnnounceParams params = new AnnounceParams(null, null, spf != null ? spf.intValue() : (codecId == 8 ? 480 : 352), sr != null ? sr.intValue() : 44100, 2, new byte[0], codecId);
                Admission admission = (Admission) this.onAudioConfigured.invoke(params);
                if (admission != Admission.ACCEPTED) {
                    return refusal(admission, "audio");
                }
                streamReply.put("dataPort", new CounterEntry(this.ports.audioDataPort));
                streamReply.put("controlPort", new CounterEntry(this.ports.audioControlPort));
            } else {
                continue;
            }
            answered.add(new CounterStore(streamReply));
        }
        // Answered streams keep their request order, each echoing its type.
        LinkedHashMap reply = new LinkedHashMap();
        reply.put("streams", new PlistArray(answered));
        return buildBinaryPlistResponse(new CounterStore(reply), EmptyHeaders.EMPTY);
    }

    private static RtspResponse refusal(Admission admission, String kind) {
        AppLogger.info("AirPlaySetup", "SETUP " + kind + " refused admission=" + admission);
        // BUSY maps to 453; DENIED, or a null admission, maps to 403.
        if (admission == Admission.BUSY) {
            return new RtspResponse(453, "Not Enough Bandwidth", EmptyHeaders.EMPTY, new byte[0]);
        }
        return new RtspResponse(403, "Forbidden", EmptyHeaders.EMPTY, new byte[0]);
    }

    /** A 200 answer carrying body as a binary plist, with the given extra headers. */
    public final RtspResponse buildBinaryPlistResponse(CounterStore body, Map<String, String> headers) {
        // The headers are copied into a new map, so the caller's map is left unchanged and
        // Content-Type replaces any value the caller supplied.
        LinkedHashMap<String, String> allHeaders = new LinkedHashMap<>(headers);
        allHeaders.put("Content-Type", "application/x-apple-binary-plist");
        return new RtspResponse(200, "OK", allHeaders, BinaryPlist.serialize(body));
    }

    /** The control connection ended: a mirror request still waiting for approval is dropped. */
    @Override
    public final void close() {
        String pending = (String) this.pendingSessionId.get();
        // Nothing is cancelled if no mirror stream was staged on this connection.
        if (pending != null) {
            this.onMirrorCancelled.invoke(pending);
        }
    }
}
