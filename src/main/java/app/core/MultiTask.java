/*
 * Runs one of sixteen numbered jobs, or a default job, chosen by kind, on two captured objects
 * whose types depend on that kind; invoke casts them and runs the branch. The jobs cover
 * installing FairPlay session keys, serving one client socket, releasing a latch waiter, removing
 * a saved casting sender, WebRTC answer creation and signaling for a ReceiverSession, an order
 * lookup, RAOP setup, the steps of the update screen, decoding JPEG and H.264 stream frames, and
 * answering LAN-only control HTTP requests. Some branches chain to each other: kind 6 builds a
 * kind 5 task as the callback for a remote description, and kind 11 posts a kind 12 task once a
 * download finishes. Case 6 reads and writes many ReceiverSession fields (generation, candidates,
 * pendingIce, peerConnection, ready), and case 15 does the same with WindowsStreamActivity fields,
 * so both expect calls on one session or activity to run one at a time. Any throwable, checked or
 * not, leaves invoke unchanged through sneakyThrow.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.settings.CastingApprovalSettingsActivity;
import com.ralsatro.receiver.ui.WindowsStreamActivity;
import com.ralsatro.receiver.update.UpdateActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs one of several small tasks, selected by {@code kind}, on two captured values. */
public final class MultiTask implements Function0 {
    /**
     * Selects the branch in invoke; any value outside 0 to 15 falls to the default branch, which
     * expects a ControlServer in first and a Socket in second.
     */
    public final int kind;
    /**
     * Its type depends on kind; a wrong type is only found when invoke casts it, as a
     * ClassCastException, never at construction.
     */
    public final Object first;
    public final Object second;

    /**
     * Arguments come in the order first, second, kind, unlike the field order, and are stored
     * without checks.
     */
    public MultiTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        // The outer try sends every throwable, including checked IOExceptions from socket reads
        // and writes, through sneakyThrow, so invoke needs no throws clause.
        try {
            switch (this.kind) {
                case 0: {
                    AtomicReference atomicReference = FairPlaySession.current;
                    FairPlayKeys controlKeys = (FairPlayKeys) this.first;
                    AirPlaySetupHandler handler = (AirPlaySetupHandler) this.second;
                    // Both the work key and the IV must be exactly 16 bytes; a 32-byte key, for
                    // example, throws here before anything is stored, so FairPlaySession.current
                    // keeps its old value and onMirrorReady is not called.
                    byte[] bytes = controlKeys.workKey;
                    int requirement = bytes.length;
                    if (requirement != 16) {
                        throw new IllegalArgumentException("FairPlay work key must be 16 bytes");
                    } else {
                        byte[] bytes2 = controlKeys.aesIv;
                        if (bytes2.length != 16) {
                            throw new IllegalArgumentException("FairPlay AES IV must be 16 bytes");
                        } else {
                            AtomicReference atomicReference2 = FairPlaySession.current;
                            // Arrays.copyOf gives the stored keys their own arrays, so later
                            // writes into controlKeys.workKey or aesIv do not reach the keys held
                            // in FairPlaySession.current.
                            byte[] copy = Arrays.copyOf(bytes, bytes.length);
                            Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                            byte[] iv = Arrays.copyOf(bytes2, bytes2.length);
                            Intrinsics.checkNotNullExpressionValue(iv, "copyOf(...)");
                            // The new keys are stored before onMirrorReady runs, so the callback
                            // already finds them in FairPlaySession.current.
                            atomicReference2.set(FairPlayKeys.create(controlKeys, copy, iv));
                            handler.onMirrorReady.invoke(controlKeys);
                            return Unit.INSTANCE;
                        }
                    }
                }
                case 1: {
                    // Serves one TLS client on the calling thread; the finally block takes the
                    // socket out of activeClients whether handleClient returns or throws, and any
                    // exception still propagates to invoke's catch.
                    CastTlsServer stm = (CastTlsServer) this.first;
                    SSLSocket ssl = (SSLSocket) this.second;
                    try {
                        stm.handleClient(ssl);
                        return Unit.INSTANCE;
                    } finally {
                        stm.activeClients.remove(ssl);
                    }
                }
                case 2: {
                    // The flag is set before countDown, so a thread that returns from await on
                    // this latch sees done as true.
                    AtomicBoolean done = (AtomicBoolean) this.first;
                    CountDownLatch latch = (CountDownLatch) this.second;
                    done.set(true);
                    latch.countDown();
                    return Unit.INSTANCE;
                }
                case 3: {
                    // Removes one sender, by id, from the saved sender list, then refreshes the
                    // settings screen.
                    CastingApprovalSettingsActivity activity = (CastingApprovalSettingsActivity) this.first;
                    TrustedSender sender = (TrustedSender) this.second;
                    PreferencesStore trustedSenders = activity.trustedSenders;
                    // A null list means the lateinit property was never set, which fails here with
                    // the property name.
                    if (trustedSenders == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trustedSenders");
                        throw null;
                    } else {
                        String senderId = sender.senderId;
                        Intrinsics.checkNotNullParameter(senderId, "id");
                        // Holding PreferencesStore.LOCK across load, filter and save keeps other
                        // holders of that lock from writing between the read and the write; every
                        // entry with the id is dropped, and an id with no match saves the list
                        // unchanged.
                        synchronized (PreferencesStore.LOCK) {
                            Iterable senders = trustedSenders.loadTrustedSenders();
                            ArrayList remaining = new ArrayList<>();
                            for (Object candidate : senders) {
                                if (!Intrinsics.areEqual(((TrustedSender) candidate).senderId, senderId)) {
                                    remaining.add(candidate);
                                }
                            }
                            trustedSenders.saveTrustedSenders(remaining);
                        }
                        // A duration of 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(activity, R.string.casting_sender_removed, 0).show();
                        activity.updateViews();
                        // After updateViews, focus moves to the first row of the sender list, or
                        // to option_approval_first when the list has no rows, so keyboard or
                        // remote focus is not lost with the removed row.
                        View focusTarget = ((LinearLayout) activity.findViewById(R.id.trusted_sender_list)).getChildAt(0);
                        if (focusTarget == null) {
                            focusTarget = activity.findViewById(R.id.option_approval_first);
                        }
                        focusTarget.requestFocus();
                        return Unit.INSTANCE;
                    }
                }
                case 4: {
                    // Same shape as kind 1 for plain DLNA sockets: the socket leaves activeClients
                    // in the finally block even when handleConnection throws.
                    DlnaHttpServer dlna = (DlnaHttpServer) this.first;
                    Socket socket = (Socket) this.second;
                    try {
                        dlna.handleConnection(socket);
                        return Unit.INSTANCE;
                    } finally {
                        dlna.activeClients.remove(socket);
                    }
                }
                case 5: {
                    // Runs as the success callback of setRemoteDescription built in kind 6; it
                    // only creates an answer while the session still holds that same connection
                    // and is not closed, so a callback from a connection replaced by a newer offer
                    // does nothing.
                    ReceiverSession session = (ReceiverSession) this.first;
                    PeerConnection current = session.peerConnection;
                    PeerConnection peer = (PeerConnection) this.second;
                    if (current == peer && !session.closed.get()) {
                        ReceiverTask success = new ReceiverTask(session, peer, 1);
                        SdpEventLogger failure = new SdpEventLogger(session, 1);
                        // Answer success goes to a kind 1 ReceiverTask and failure to a kind 1
                        // SdpEventLogger; the adapter's middle slot, used for the
                        // remote-description callback in kind 6, stays null here.
                        peer.createAnswer(new SdpObserverAdapter(success, null, failure), new MediaConstraints());
                    }
                    return Unit.INSTANCE;
                }
                case 6: {
                    ReceiverSession session = (ReceiverSession) this.first;
                    session.getClass();
                    CastEvent event = (CastEvent) this.second;
                    // Dispatches on the event type: RoomLease, PeerReady, DisconnectedEvent,
                    // ErrorEvent, IdleEvent and Signal are handled, and any other type throws
                    // UnhandledStateException.
                    boolean waiting = event instanceof RoomLease;
                    Handler handler = session.handler;
                    PollingTask statusTask = session.keepAliveTask;
                    // A lease stores its seconds in pendingCount and runs the keep-alive task at
                    // once; removeCallbacks first keeps only one queued run of it.
                    if (waiting) {
                        session.pendingCount = ((RoomLease) event).seconds;
                        handler.removeCallbacks(statusTask);
                        handler.post(statusTask);
                    } else {
                        boolean ready = event instanceof PeerReady;
                        String empty = "";
                        if (ready) {
                            PeerReady readyEvent = (PeerReady) event;
                            long currentEpoch = session.senderEpoch;
                            long epoch = readyEvent.epoch;
                            // Older epochs are ignored; a newer one is recorded and resets the
                            // session, and an equal one only reports ready. With senderEpoch 3,
                            // epoch 4 sets it to 4 and resets, epoch 3 just reports, and epoch 2
                            // does nothing.
                            if (epoch >= currentEpoch) {
                                if (epoch > currentEpoch) {
                                    session.senderEpoch = epoch;
                                    session.resetSession();
                                }
                                // pendingCount of -1 and the removed keep-alive callback end the
                                // waiting state started by RoomLease.
                                session.pendingCount = -1;
                                handler.removeCallbacks(statusTask);
                                session.postStatus("sender-ready", "");
                            }
                        } else {
                            boolean disconnected = event instanceof DisconnectedEvent;
                            ArrayList pending = session.candidates;
                            if (disconnected) {
                                // A disconnect without an epoch always applies; one with an epoch
                                // applies only if it is not older than senderEpoch, and it drops
                                // the buffered candidates of every generation.
                                Long epoch = ((DisconnectedEvent) event).epoch;
                                if (epoch == null || epoch >= session.senderEpoch) {
                                    pending.clear();
                                    session.resetSession();
                                    session.postStatus("disconnected", "");
                                }
                            } else if (event instanceof ErrorEvent) {
                                // Every error resets the session; reason room-expired is reported
                                // as the expired status and any other reason as error, with the
                                // reason as detail in both.
                                pending.clear();
                                session.resetSession();
                                String reason = ((ErrorEvent) event).reason;
                                if (reason.equals("room-expired")) {
                                    session.postStatus("expired", reason);
                                } else {
                                    session.postStatus("error", reason);
                                }
                            } else if (!event.equals(IdleEvent.INSTANCE)) {
                                if (!(event instanceof Signal)) {
                                    throw new UnhandledStateException();
                                }
                                Generational message = ((Signal) event).payload;
                                Integer messageSession = message.getGeneration();
                                int currentSession;
                                // Messages for another session are ignored, except offers, which start a new one
                                if (messageSession == null || (currentSession = session.generation) == 0
                                        || messageSession.intValue() == currentSession
                                        || message instanceof OfferMessage) {
                                    // Messages pass the generation check when they carry no
                                    // generation, when the session has none yet (0), when the
                                    // generations match, or when they are offers; with session
                                    // generation 2, a candidate for generation 1 is dropped while
                                    // an offer for generation 1 is still taken.
                                    if (message instanceof OfferMessage) {
                                        OfferMessage offer = (OfferMessage) message;
                                        // The new generation is the offer's own, or one past the
                                        // current one, raised to at least 1; a current 0 gives 1,
                                        // and Integer.MAX_VALUE wraps to a negative number that is
                                        // raised to 1.
                                        Integer offeredSession = offer.generation;
                                        int newSession;
                                        if (offeredSession != null) {
                                            newSession = offeredSession;
                                        } else {
                                            newSession = session.generation + 1;
                                            if (newSession < 1) {
                                                newSession = 1;
                                            }
                                        }
                                        // Candidates that arrived early for this session
                                        ArrayList matching = new ArrayList<>();
                                        // A candidate counts for the new generation when its
                                        // generation is null or equal to newSession, so candidates
                                        // with no generation always go to the next offer.
                                        for (Object item : pending) {
                                            Integer candidateSession = ((Candidate) item).generation;
                                            if (candidateSession != null && candidateSession.intValue() != newSession) {
                                                continue;
                                            }
                                            matching.add(item);
                                        }
                                        int capacity = CollectionSizes.sizeOrDefault(matching);
                                        ArrayList early = new ArrayList<>(capacity);
                                        for (Candidate candidate : (ArrayList<Candidate>) matching) {
                                            early.add(candidate.candidate);
                                        }
                                        // Keep only the pending candidates of other sessions
                                        int last = ArrayUtils.lastIndex(pending);
                                        int kept;
                                        if (last >= 0) {
                                            // In-place compaction: each candidate with a
                                            // different, non-null generation moves down to index
                                            // kept, and the tail is cut below. With pending
                                            // generations [2, null, 3] and newSession 2, only the
                                            // generation 3 item is kept, moved to index 0, and
                                            // kept ends at 1.
                                            int index = 0;
                                            kept = 0;
                                            while (true) {
                                                Object item = pending.get(index);
                                                Candidate candidate = (Candidate) item;
                                                Integer candidateSession = candidate.generation;
                                                if (candidateSession != null && candidateSession.intValue() != newSession) {
                                                    if (kept != index) {
                                                        pending.set(kept, item);
                                                    }
                                                    kept++;
                                                }
                                                if (index == last) {
                                                    break;
                                                }
                                                index++;
                                            }
                                        } else {
                                            kept = 0;
                                        }
                                        // The tail from kept to the end is removed from the back,
                                        // so no remaining element shifts during the removals; a
                                        // list where every item is kept is left as it is.
                                        if (kept < pending.size()) {
                                            int index = ArrayUtils.lastIndex(pending);
                                            if (kept <= index) {
                                                while (true) {
                                                    pending.remove(index);
                                                    if (index == kept) {
                                                        break;
                                                    }
                                                    index--;
                                                }
                                            }
                                        }
                                        // resetSession runs before generation and answered are
                                        // set, so whatever it does to those fields is overwritten
                                        // by the values for the new offer.
                                        session.resetSession();
                                        session.generation = newSession;
                                        session.answered = false;
                                        String senderName = offer.senderName;
                                        // Reports connecting with the sender's name as detail, or
                                        // the empty string when the offer has none.
                                        session.postStatus("connecting", senderName != null ? senderName : empty);
                                        EmptyList iceServers = EmptyList.INSTANCE;
                                        // The ICE server list is empty, so no STUN or TURN servers
                                        // are configured; TCP candidates are disabled, which
                                        // leaves UDP candidates only.
                                        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
                                        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                                        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
                                        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
                                        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
                                        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
                                        PeerConnectionObserver observer = new PeerConnectionObserver(session);
                                        PeerConnection connection = session.peerConnectionFactory.createPeerConnection(configuration, observer);
                                        // A null connection from the factory is reported as
                                        // unsupported with peer-factory as detail, and no remote
                                        // description or timeout is set up for this offer.
                                        if (connection == null) {
                                            session.postStatus("unsupported", "peer-factory");
                                        } else {
                                            session.peerConnection = connection;
                                            // Recording is turned off and playout on, so the
                                            // connection plays the sender's audio without
                                            // capturing any.
                                            connection.setAudioRecording(false);
                                            connection.setAudioPlayout(true);
                                            // Until ready becomes true, candidates for this
                                            // connection collect in pendingIce, which starts with
                                            // the early candidates; it is made mutable because
                                            // later candidates are appended to it.
                                            session.ready = false;
                                            session.pendingIce = (ArrayList) Lists.toMutableList(early);
                                            // The kind 5 task captures this connection, so it can
                                            // tell later whether the session has moved on to
                                            // another one.
                                            MultiTask onRemoteSet = new MultiTask(session, connection, 5);
                                            SdpEventLogger failure = new SdpEventLogger(session, 0);
                                            SdpObserverAdapter sdpObserver = new SdpObserverAdapter(null, onRemoteSet, failure);
                                            SessionDescription.Type type = SessionDescription.Type.OFFER;
                                            String sdp = offer.sdp;
                                            connection.setRemoteDescription(sdpObserver, new SessionDescription(type, sdp));
                                            // Each offer restarts a 20000 ms timeout; removing the
                                            // old callback first keeps only the latest offer's
                                            // timeout queued.
                                            IceTimeoutTask timeout = session.timeoutTask;
                                            handler.removeCallbacks(timeout);
                                            handler.postDelayed(timeout, 20000L);
                                        }
                                    } else if (message instanceof Candidate) {
                                        // Candidates go three ways: buffered in candidates with
                                        // their generation when there is no connection, added
                                        // directly once ready, or queued in pendingIce while the
                                        // connection is still negotiating.
                                        if (session.peerConnection == null) {
                                            pending.add(message);
                                        } else if (session.ready) {
                                            session.addRemoteCandidate(((Candidate) message).candidate);
                                        } else {
                                            session.pendingIce.add(((Candidate) message).candidate);
                                        }
                                    } else {
                                        if (!(message instanceof ControlMessage)) {
                                            throw new UnhandledStateException();
                                        }
                                        // stop resets and reports disconnected, retry resets
                                        // without a status, and any other command is ignored.
                                        String command = ((ControlMessage) message).command;
                                        if (command.equals("stop")) {
                                            session.resetSession();
                                            session.postStatus("disconnected", "");
                                        } else if (command.equals("retry")) {
                                            session.resetSession();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 7: {
                    // Returns the VerifiedEntitlement from the repository call as the result of
                    // invoke, on the calling thread; an unset repository property fails with its
                    // name.
                    CommerceRepository repository = ((PurchaseActivity) this.first).repository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    } else {
                        String orderId = (String) this.second;
                        return (VerifiedEntitlement) repository.withInstallation(new OrderLookup(repository, orderId, 0));
                    }
                }
                case 8:
                    ((RaopPlayback) this.first).configure((AnnounceParams) this.second);
                    return Unit.INSTANCE;
                case 9: {
                    int defaultValue = UpdateActivity.DEFAULT_VALUE;
                    UpdateActivity activity = (UpdateActivity) this.first;
                    // Clears the progress display, then runs the optional follow-up; a null second
                    // just ends here.
                    activity.updateProgressUi(false, null);
                    Function0 next = (Function0) this.second;
                    if (next != null) {
                        next.invoke();
                    }
                    return Unit.INSTANCE;
                }
                case 10: {
                    int defaultValue = UpdateActivity.DEFAULT_VALUE;
                    UpdateActivity activity = (UpdateActivity) this.first;
                    Exception error = (Exception) this.second;
                    int message;
                    // ServiceException and IOException map to the service error text; any other
                    // exception maps to the verification error text.
                    if (!(error instanceof ServiceException) && !(error instanceof IOException)) {
                        message = R.string.update_verification_error;
                    } else {
                        message = R.string.update_service_error;
                    }
                    ((TextView) activity.findViewById(R.id.update_status)).setText(message);
                    return Unit.INSTANCE;
                }
                case 11: {
                    int defaultValue = UpdateActivity.DEFAULT_VALUE;
                    UpdateActivity activity = (UpdateActivity) this.first;
                    // The manifest URL's host must match one of the configured allowed hosts; an
                    // empty set or no match reaches the throw at the end of this case.
                    SignedUpdateChecker checker = activity.getState();
                    checker.getClass();
                    UpdateInfo manifest = (UpdateInfo) this.second;
                    Intrinsics.checkNotNullParameter(manifest, "manifest");
                    Set<String> allowedHosts = checker.config.allowedHosts;
                    if (!allowedHosts.isEmpty()) {
                        for (String host : allowedHosts) {
                            URI url = manifest.url;
                            // The first matching host ends the search, since the branch always
                            // returns or throws.
                            if (StringMatcher.matches(host, url.getHost())) {
                                RegexPattern pattern = UpdateFiles.UPDATE_FILE_PATTERN;
                                File cacheDir = activity.getCacheDir();
                                Intrinsics.checkNotNullExpressionValue(cacheDir, "getCacheDir(...)");
                                File updateDir = new File(cacheDir, "verified-updates");
                                // An existing directory is reused; one that cannot be created
                                // stops the download with IllegalStateException.
                                if (!updateDir.exists() && !updateDir.mkdirs()) {
                                    throw new IllegalStateException("Unable to create verified update directory");
                                }
                                int versionCode = manifest.versionCode;
                                // versionCode must be positive, since it names the target file; 0
                                // or less throws.
                                if (versionCode <= 0) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                // The file name is built from versionCode between FILE_PREFIX and
                                // .apk, so each version gets its own file in the update directory.
                                File target = new File(updateDir, Support.concatSandwich(versionCode, UpdateFiles.FILE_PREFIX, ".apk"));
                                // The URL scheme must match https before any download starts;
                                // other schemes throw.
                                if (!StringMatcher.matches(url.getScheme(), "https")) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                DownloadTask download = new DownloadTask(checker, activity, manifest, target, 1);
                                // withCredentialRetry runs the DownloadTask, and the resulting
                                // file is saved on the activity before the kind 12 task is posted
                                // with it.
                                File downloaded = (File) checker.withCredentialRetry(download);
                                activity.downloadedFile = downloaded;
                                activity.postResult(new MultiTask(activity, downloaded, 12));
                                return Unit.INSTANCE;
                            }
                        }
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                }
                case 12: {
                    int defaultValue = UpdateActivity.DEFAULT_VALUE;
                    UpdateActivity activity = (UpdateActivity) this.first;
                    ((TextView) activity.findViewById(R.id.update_status)).setText(R.string.update_download_verified);
                    activity.refreshButtons();
                    // Despite its name, this is the downloaded file passed from kind 11, and it is
                    // what launchInstaller receives.
                    File cacheDir = (File) this.second;
                    activity.launchInstaller(cacheDir);
                    return Unit.INSTANCE;
                }
                case 13: {
                    int defaultValue = UpdateActivity.DEFAULT_VALUE;
                    // Release notes fall back to the placeholder text when the info is null, the
                    // notes are null, or the notes are blank; notes of only spaces show the
                    // placeholder.
                    UpdateCheckResult result = (UpdateCheckResult) this.first;
                    UpdateInfo info = result.info;
                    UpdateActivity activity = (UpdateActivity) this.second;
                    String notes;
                    if (info != null) {
                        notes = info.releaseNotes;
                        if (notes != null) {
                            if (StringUtils.isNullOrBlank(notes)) {
                                notes = null;
                            }
                            if (notes == null) {
                                notes = activity.getString(R.string.update_release_notes_empty);
                                Intrinsics.checkNotNullExpressionValue(notes, "getString(...)");
                            }
                        } else {
                            notes = activity.getString(R.string.update_release_notes_empty);
                            Intrinsics.checkNotNullExpressionValue(notes, "getString(...)");
                        }
                    } else {
                        notes = activity.getString(R.string.update_release_notes_empty);
                        Intrinsics.checkNotNullExpressionValue(notes, "getString(...)");
                    }
                    ((TextView) activity.findViewById(R.id.update_release_notes)).setText(notes);
                    TextView statusView = (TextView) activity.findViewById(R.id.update_status);
                    String status;
                    // The status text follows the enum's declaration order: 0 unavailable, 1 up to
                    // date, 2 optional and 3 required update, where a missing versionName is shown
                    // as the empty string; any other ordinal throws UnhandledStateException.
                    switch (result.status.ordinal()) {
                        case 0:
                            status = activity.getString(R.string.update_unavailable);
                            break;
                        case 1:
                            status = activity.getString(R.string.update_up_to_date);
                            break;
                        case 2:
                            if (info != null) {
                                status = info.versionName;
                            } else {
                                status = null;
                            }
                            if (status == null) {
                                status = "";
                            }
                            status = activity.getString(R.string.update_optional_available, status);
                            break;
                        case 3:
                            if (info != null) {
                                status = info.versionName;
                            } else {
                                status = null;
                            }
                            if (status == null) {
                                status = "";
                            }
                            status = activity.getString(R.string.update_required_available, status);
                            break;
                        default:
                            throw new UnhandledStateException();
                    }
                    statusView.setText(status);
                    activity.refreshButtons();
                    return Unit.INSTANCE;
                }
                case 14: {
                    int defaultValue = WindowsStreamActivity.DEFAULT_FLAGS;
                    // decodeByteArray returns null for data it cannot decode, and such a frame is
                    // dropped without notice; a decoded bitmap is handed to the UI thread through
                    // a kind 3 StreamWorker.
                    byte[] jpeg = (byte[]) this.first;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (bitmap != null) {
                        WindowsStreamActivity activity = (WindowsStreamActivity) this.second;
                        activity.runOnUiThread(new StreamWorker(activity, bitmap, 3));
                    }
                    return Unit.INSTANCE;
                }
                case 15: {
                    int defaultValue = WindowsStreamActivity.DEFAULT_FLAGS;
                    WindowsStreamActivity activity = (WindowsStreamActivity) this.first;
                    // Works out the frame's byte layout (Annex B, length-prefixed or a single NAL
                    // unit), tracks frame order, and feeds the frame to a decoder built on demand.
                    H264Frame frame = (H264Frame) this.second;
                    byte[] data = frame.data;
                    H264Config config;
                    if (data.length != 0) {
                        // Scans positions 0 through length - 2 for a start code; a one-byte frame
                        // gives the empty range 0..-1 and is treated as having none.
                        IntBounds bounds = Ranges.rangeTo(0, data.length - 2);
                        boolean hasStartCode = false;
                        if (!(bounds instanceof Collection) || !((Collection<?>) bounds).isEmpty()) {
                            for (Integer index : bounds) {
                                if (NalUnitParser.startCodeLength(index.intValue(), data) > 0) {
                                    hasStartCode = true;
                                    break;
                                }
                            }
                        }
                        if (hasStartCode) {
                            ArrayList<AudioSink> starts = new ArrayList<>();
                            int offset = 0;
                            // A second pass records each start code's offset and length as a pair,
                            // stepping past a found code so its bytes are not scanned again.
                            while (offset < data.length - 2) {
                                int length = NalUnitParser.startCodeLength(offset, data);
                                if (length > 0) {
                                    starts.add(new AudioSink(Integer.valueOf(offset), Integer.valueOf(length)));
                                    offset += length;
                                } else {
                                    offset++;
                                }
                            }

                            IntBounds indices = ArrayUtils.indices(starts);
                            ArrayList<byte[]> units = new ArrayList<>();
                            for (int index : indices) {
                                // Each unit runs from the end of its start code to the next start
                                // code's offset, or to the end of the data. With codes at 0
                                // (length 4) and 10 (length 3) in 20 bytes, units cover bytes 4 to
                                // 9 and 13 to 19; empty units are dropped.
                                int start = ((Number) (starts.get(index)).first).intValue()
                                    + ((Number) (starts.get(index)).second).intValue();
                                AudioSink next = (AudioSink) Lists.getOrNull(index + 1, starts);
                                byte[] range = ByteArrays.copyRange(data, start,
                                    next != null ? ((Number) next.first).intValue() : data.length);
                                byte[] unit = range.length == 0 ? null : range;
                                if (unit != null) {
                                    units.add(unit);
                                }
                            }
                            List<Integer> nalTypes = new ArrayList<>(CollectionSizes.sizeOrDefault(units));
                            for (byte[] unit : units) {
                                nalTypes.add(Integer.valueOf(NalUnitParser.nalType(unit)));
                            }

                            // The frame keeps its original bytes, tagged annexb, with the NAL type
                            // of each unit and the parameter sets taken from the units.
                            List parameterSets = NalUnitParser.nalUnitsOf(units);
                            config = new H264Config(data, "annexb", nalTypes, parameterSets);
                        } else {
                            // Without start codes, the two length-prefixed readings are tried in
                            // turn, then a single NAL unit that gets a start code put in front; if
                            // none fits, the frame is dropped and frame order tracking is left
                            // unchanged.
                            config = NalUnitParser.parseLengthPrefixed(data, true);
                            if (config == null) {
                                config = NalUnitParser.parseLengthPrefixed(data, false);
                                if (config == null) {
                                    if (NalUnitParser.isSingleNalUnit(data)) {
                                        byte[] annexB = ByteArrays.concat(NalUnitParser.startCode, data);
                                        List singleType = AtomicUpdaterBase
                                            .listOf(NalUnitParser.nalType(data));
                                        List singleUnits = NalUnitParser.nalUnitsOf(
                                            AtomicUpdaterBase.listOf(data));
                                        config = new H264Config(annexB, "single-nal", singleType, singleUnits);
                                    } else {
                                        config = null;
                                    }
                                }
                            }
                        }
                    } else {
                        config = null;
                    }
                    if (config != null) {
                        List parameterSets = config.parameterSets;
                        // Stored parameter sets are replaced only when a frame carries at least
                        // two, and the stored copies are what decoder setup checks and uses below.
                        if (parameterSets.size() >= 2) {
                            ArrayList<byte[]> output = new ArrayList<>(CollectionSizes.sizeOrDefault(parameterSets));
                            for (byte[] value : (List<byte[]>) parameterSets) {
                                byte[] copy = Arrays.copyOf(value, value.length);
                                Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                                output.add(copy);
                            }
                            activity.playbackLock = output;
                        }
                        FrameQueue queue = activity.frameQueue;
                        // NAL type 5 is an IDR slice in H.264, which starts a picture the decoder
                        // can read on its own.
                        boolean keyFrame = config.nalTypes.contains(Integer.valueOf(5));
                        Integer lastSequence = (Integer) queue.lastSequence;
                        int sequence = frame.frameId;
                        // A gap is any frameId other than the last one plus one; the first frame
                        // never counts as a gap. After 41, frame 43 is a gap.
                        boolean gap = lastSequence != null && sequence != lastSequence.intValue() + 1;
                        queue.lastSequence = sequence;
                        if (gap) {
                            queue.gapPending = true;
                        }
                        FrameState state;
                        // After a gap, frames are skipped until a key frame arrives; that key
                        // frame clears gapPending and asks for a decoder reset. After 41, a
                        // non-key frame 43 is skipped, and a key frame 44 then decodes with a
                        // reset.
                        if (!keyFrame && queue.gapPending) {
                            state = new FrameState(false, false, gap);
                        } else {
                            boolean reset = keyFrame && queue.gapPending && lastSequence != null;
                            if (keyFrame) {
                                queue.gapPending = false;
                            }
                            state = new FrameState(true, reset, gap);
                        }
                        if (state.gap) {
                            AppLogger.warn("WindowsPlayback", "H.264 frame gap at " + sequence);
                        }
                        if (state.shouldDecode) {
                            // Releasing and clearing the decoder makes the code below build a new
                            // one from the current parameter sets.
                            if (state.needsReset) {
                                VideoDecoder previous = activity.decoderState;
                                if (previous != null) {
                                    previous.release();
                                }
                                activity.decoderState = null;
                            }
                            VideoDecoder decoder = activity.decoderState;
                            // A decoder is only built with a valid surface and at least two stored
                            // parameter sets; if either is missing or prepare fails, the frame is
                            // dropped and the next frame tries again.
                            if (decoder == null) {
                                Surface surface = activity.h264Surface;
                                if (surface != null) {
                                    if (!surface.isValid()) {
                                        surface = null;
                                    }
                                    if (surface != null && ((List) activity.playbackLock).size() >= 2) {
                                        decoder = new VideoDecoder("video/avc", surface, null, false);
                                        int configuredWidth = activity.streamConfig.width;
                                        // A width, height or fps of 0 or less falls back to 1920,
                                        // 1080 or 30.
                                        Integer widthOrNull = configuredWidth > 0 ? Integer.valueOf(configuredWidth) : null;
                                        int width = widthOrNull != null ? widthOrNull.intValue() : 1920;
                                        int configuredHeight = activity.streamConfig.height;
                                        Integer heightOrNull = configuredHeight > 0 ? Integer.valueOf(configuredHeight) : null;
                                        int height = heightOrNull != null ? heightOrNull.intValue() : 1080;
                                        // Concatenate the parameter sets into one codec config buffer
                                        ArrayList configBytes = new ArrayList<>();
                                        // The stored parameter sets are joined in stored order
                                        // into one byte array; an empty one contributes no bytes.
                                        for (Iterator iterator = ((Iterable) activity.playbackLock).iterator(); iterator.hasNext();) {
                                            byte[] unit = (byte[]) iterator.next();
                                            CollectionUtils.addAll(configBytes,
                                                unit.length == 0 ? EmptyList.INSTANCE : new ArrayIterable(0, unit));
                                        }
                                        byte[] codecConfig = Lists.flatten(configBytes);
                                        int configuredFps = activity.streamConfig.fps;
                                        Integer fpsOrNull = configuredFps > 0 ? Integer.valueOf(configuredFps) : null;
                                        int fps = fpsOrNull != null ? fpsOrNull.intValue() : 30;
                                        // On failure the half-built decoder is released and
                                        // decoderState stays null, so the next frame tries setup
                                        // again.
                                        if (decoder.prepare(width, height, codecConfig, fps,
                                            (List) activity.playbackLock)) {
                                            activity.decoderState = decoder;
                                        } else {
                                            decoder.release();
                                            decoder = null;
                                        }
                                    } else {
                                        decoder = null;
                                    }
                                } else {
                                    decoder = null;
                                }
                                if (decoder == null) {
                                    return Unit.INSTANCE;
                                }
                            }
                            long presentationTimeUs = frame.timestamp;
                            // A positive frame timestamp is used as it is; otherwise the current
                            // System.nanoTime in microseconds stands in.
                            Long pts = presentationTimeUs > 0L ? Long.valueOf(presentationTimeUs) : null;
                            long timestamp = pts != null ? pts.longValue() : System.nanoTime() / 1000L;
                            // videoTimestamp counts frames pushed, and audioTimestamp adds up
                            // frames rendered as reported by drainLatest.
                            if (VideoDecoder.push(decoder, config.data, timestamp)) {
                                activity.videoTimestamp = activity.videoTimestamp + 1L;
                                DecodeResult result = decoder.drainLatest(30000L, null);
                                long rendered = activity.audioTimestamp + result.rendered;
                                activity.audioTimestamp = rendered;
                                long queued = activity.videoTimestamp;
                                // Logs the first three pushes and then every 300th; drained is
                                // rendered plus dropped for this drain only.
                                if (queued <= 3L || queued % 300L == 0L) {
                                    StringBuilder sb = new StringBuilder("H.264 decode queued=");
                                    sb.append(queued).append(" rendered=").append(
                                        rendered).append(" drained=").append(
                                        result.rendered + result.dropped).append(" dropped=").append(result.dropped);
                                    AppLogger.info("WindowsPlayback", sb.toString());
                                }
                                // A kind 3 RefreshTask runs on the UI thread after each frame that
                                // was pushed.
                                activity.runOnUiThread(new RefreshTask(3, activity));
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    // The default branch answers one control HTTP request on the socket and always
                    // closes the socket afterwards.
                    Socket socket = (Socket) this.second;
                    Intrinsics.checkNotNull(socket);
                    ControlServer server = (ControlServer) this.first;
                    server.getClass();
                    try {
                        HttpResponse response;
                        // A 2000 ms read timeout limits how long a silent client can keep this
                        // thread waiting on the request.
                        socket.setSoTimeout(2000);
                        InetAddress client = socket.getInetAddress();
                        Intrinsics.checkNotNullExpressionValue(client, "getInetAddress(...)");
                        // Only loopback, site-local (10/8, 172.16/12, 192.168/16) and link-local
                        // clients are served; any other address gets 403 with lan_only, and its
                        // request is never read.
                        boolean local = client.isLoopbackAddress()
                            || (client.isSiteLocalAddress() || client.isLinkLocalAddress());
                        if (!local) {
                            String body = server.buildErrorBody(new AudioSink("error", "lan_only"));
                            response = new HttpResponse(403, "Forbidden", body);
                        } else {
                            Object parsed;
                            try {
                                InputStream input = socket.getInputStream();
                                Charset charset = StandardCharsets.UTF_8;
                                InputStreamReader reader = new InputStreamReader(input, charset);
                                // Any throwable from reading or parsing becomes a Failure, which
                                // is answered as 400 with bad_request, as is a null result from
                                // parseRequest.
                                parsed = ControlServer.parseRequest(new BufferedReader(reader));
                            } catch (Throwable error) {
                                parsed = new Failure(error);
                            }
                            HttpRequest request = (HttpRequest) (parsed instanceof Failure ? null : parsed);
                            if (request == null) {
                                String body = server.buildErrorBody(new AudioSink("error", "bad_request"));
                                response = new HttpResponse(400, "Bad Request", body);
                            } else {
                                Object handled;
                                try {
                                    String hostAddress = socket.getInetAddress().getHostAddress();
                                    if (hostAddress == null) {
                                        hostAddress = "";
                                    }
                                    // Any throwable from the handler is logged with its cause and
                                    // answered as 400 with invalid_request, so the client always
                                    // gets a response.
                                    handled = server.handleRequest(request, hostAddress);
                                } catch (Throwable error) {
                                    handled = new Failure(error);
                                }
                                Throwable failure = Results.exceptionOrNull(handled);
                                if (failure != null) {
                                    AppLogger.warnWithCause("WindowsStream",
                                        "Windows control request failed", failure);
                                    String body = server.buildErrorBody(new AudioSink("error",
                                        "invalid_request"));
                                    handled = new HttpResponse(400, "Bad Request", body);
                                }

                                response = (HttpResponse) handled;
                            }
                        }
                        // The response goes out as UTF-8, matching the charset used to read the
                        // request.
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                            socket.getOutputStream(), StandardCharsets.UTF_8));

                        // On a write or flush failure the writer is closed together with that
                        // error, which is then rethrown; on success it is closed normally after
                        // the block.
                        try {
                            writer.write(response.serialize());
                            writer.flush();
                        } catch (Throwable error) {
                            try {
                                throw error;
                            } finally {
                                Ac3Util.closeFinally(writer, error);
                            }
                        }

                        Ac3Util.closeFinally(writer, null);
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            Ac3Util.closeFinally(socket, error);
                        }
                    }
                    Ac3Util.closeFinally(socket, null);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw statement is only there for the compiler;
            // the original throwable, checked or not, leaves invoke unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown as it is without
        // wrapping, and the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
