/*
 * Gives the AirPlay tests a receiver request pipeline and a scripted sender. The constructor takes
 * the device identity from PreferencesStore and wires a PairingSession, a PlaybackController whose
 * admission runs actions through an opened PeerSelector, and an ImageController into one
 * RequestRouter. call writes a request head and body to bytes, parses them with RtspParser and
 * returns the routed reply split into head and body. pair drives pair-setup and both pair-verify
 * phases with the sender's own X25519 and Ed25519 keys.
 */
package app.core;

import com.ralsatro.receiver.service.ReceiverService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One sender's RequestRouter past the licence gate, built with the parts
 * ProtocolCoordinator.createSession gives it (no RAOP/mirror setup handler), and a sender with its
 * own Bouncy Castle keys.
 */
final class AirPlayRig {
    /**
     * The sender address given to both the casting source and the image connection factory.
     */
    static final String SENDER = "192.168.1.60";

    final ReceiverService service;
    final PreferencesStore settings;
    final PairingSession pairing;
    final PlaybackController controller;
    final RequestRouter router;

    AirPlayRig(ReceiverService service) {
        this.service = service;
        // Name, MAC, installation id, public key and Ed25519 key all come from this one store,
        // which the tests read back through settings to check replies.
        settings = new PreferencesStore(service, 0);
        DeviceConfig config = new DeviceConfig(settings.getDeviceName(), settings.generateMacAddress(), settings.getInstallationId(),
                settings.getPublicKeyString(), 60f, 60f);
        // The receiver side of pairing uses the stored Ed25519 key, the same key pair-setup hands
        // back.
        pairing = new PairingSession(settings.getEd25519Key());
        SenderIdentity sender = new SenderIdentity(pairing);
        PeerSelector pool = new PeerSelector(null, 2);
        // Opened so that runIfOpen below runs the actions admission passes to it.
        pool.open();
        // What ProtocolCoordinator.tryAdmit does once its licence-bound gate is open.
        Function1 admitted = new Function1() {
            @Override
            public Object invoke(Object action) {
                return pool.runIfOpen((Function0) action);
            }
        };
        // The ids airplay-media-t and airplay-image-t are the keys the tests use with
        // PlaybackStatusRegistry, SessionTask and SessionRegistry.
        controller = new PlaybackController(service, new SessionInfo("airplay-media-t", CastProtocol.AIRPLAY, MediaType.VIDEO),
                sender.castingSource(CastProtocol.AIRPLAY, SENDER), admitted);
        ImageController images = new ImageController(service, controller, "airplay-image-t", new ConnectionFactory(sender, SENDER),
                new ActionHandler(new ProtocolCoordinator(service), pool, 0));
        router = new RequestRouter(config, images, new FairPlayCodec(), null, pairing,
                new ActionTask(0, controller, PlaybackController.class, "snapshot", "snapshot()Lcom/ralsatro/receiver/function/dlna/DlnaPlaybackSnapshot;", 0, 23),
                new ValueSupplier(12), sender);
    }

    /** Parses the head as the control connection does, routes it, returns the serialized reply. */
    Reply call(String head, byte[] body) throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Content-Length is added only for a non-empty body, then one blank line ends the head.
        wire.write((head + (body.length > 0 ? "Content-Length: " + body.length + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        wire.write(body);
        RtspRequest request = RtspParser.parse(new ByteArrayInputStream(wire.toByteArray()));
        // serialize is given the request as well. The replies the tests read echo its CSeq and
        // answer in its protocol, RTSP/1.0 or HTTP/1.1.
        return new Reply(router.handleRequest(request).serialize(request));
    }

    Reply post(String path, byte[] body) throws Exception {
        // Every post is RTSP/1.0 with CSeq 3; only the path and body vary.
        return call("POST " + path + " RTSP/1.0\r\nCSeq: 3\r\n", body);
    }

    static final class Reply {
        final String head;
        final byte[] body;

        Reply(byte[] raw) {
            // Scans for the first CRLF CRLF, which every reply here must contain. head keeps the
            // last header's CRLF (split + 2) so each header line ends in \r\n, and body starts
            // after all four bytes. For "RTSP/1.0 200 OK\r\n\r\n", split is 15, head is the first
            // 17 bytes and body is empty.
            int split = 0;
            while (!(raw[split] == '\r' && raw[split + 1] == '\n' && raw[split + 2] == '\r' && raw[split + 3] == '\n')) split++;
            head = new String(raw, 0, split + 2, StandardCharsets.ISO_8859_1);
            body = Arrays.copyOfRange(raw, split + 4, raw.length);
        }

        int status() {
            // Takes the second space-separated token of the status line, so "HTTP/1.1 404 Not
            // Found" gives 404.
            return Integer.parseInt(head.split(" ")[1]);
        }
    }

    // ---- the sender side of pair-setup / pair-verify ----
    final Ed25519PrivateKeyParameters senderIdentity = new Ed25519PrivateKeyParameters(new SecureRandom());
    /**
     * Fresh random sender keys for every rig instance.
     */
    final X25519PrivateKeyParameters senderCurve = new X25519PrivateKeyParameters(new SecureRandom());

    /** Runs pair-setup and pair-verify; tamper flips a bit of the sender's signature. Returns the phase 2 status. */
    int pair(boolean tamper) throws Exception {
        byte[] senderCurvePublic = senderCurve.generatePublicKey().getEncoded();
        // pair-setup answers with the receiver's Ed25519 public key, which is used below to check
        // its signature.
        byte[] receiverIdentity = post("/pair-setup", senderIdentity.generatePublicKey().getEncoded()).body;
        // Phase 1 is 68 bytes: a header whose first byte is 1, the sender's X25519 public key (32
        // bytes) and its Ed25519 public key (32 bytes).
        byte[] phase1 = concat(new byte[]{1, 0, 0, 0}, senderCurvePublic, senderIdentity.generatePublicKey().getEncoded());
        Reply first = post("/pair-verify", phase1);
        // A refused phase 1 ends the run with its status, so phase 2 is only sent after phase 1
        // succeeds.
        if (first.status() != 200) return first.status();
        // The reply's first 32 bytes are the receiver's X25519 key; the rest is its encrypted
        // signature.
        byte[] receiverCurvePublic = Arrays.copyOfRange(first.body, 0, 32);
        byte[] shared = new byte[32];
        // Both sides reach the same 32-byte X25519 secret. Key and IV are derived from it under
        // different labels.
        senderCurve.generateSecret(new X25519PublicKeyParameters(receiverCurvePublic, 0), shared, 0);
        byte[] key = derive("Pair-Verify-AES-Key", shared);
        byte[] iv = derive("Pair-Verify-AES-IV", shared);
        // One AES-CTR stream for the whole exchange: its first 64 bytes decrypt the receiver's
        // signature, the next 64 encrypt ours.
        Cipher stream = Cipher.getInstance("AES/CTR/NoPadding");
        // ENCRYPT_MODE serves both directions, because CTR decryption is the same XOR with the
        // keystream.
        stream.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The receiver signed its curve key then ours with the identity key pair-setup returned.
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(receiverIdentity, 0));
        byte[] signed = concat(receiverCurvePublic, senderCurvePublic);
        verifier.update(signed, 0, signed.length);
        // This update uses the stream's first 64 bytes. Running it after the encryption below
        // would shift the keystream, and neither signature would match.
        if (!verifier.verifySignature(stream.update(Arrays.copyOfRange(first.body, 32, first.body.length)))) {
            throw new AssertionError("receiver signature does not verify");
        }
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, senderIdentity);
        // Ours signs the same two keys in the opposite order, sender's key first.
        byte[] ours = concat(senderCurvePublic, receiverCurvePublic);
        signer.update(ours, 0, ours.length);
        byte[] signature = signer.generateSignature();
        // Flipping the low bit of byte 5 keeps the length at 64 but breaks the signature.
        if (tamper) signature[5] ^= 1;
        // Phase 2 is 68 bytes: a header starting with 0, then the signature encrypted with the
        // next 64 keystream bytes.
        return post("/pair-verify", concat(new byte[]{0, 0, 0, 0}, stream.update(signature))).status();
    }

    private static byte[] derive(String label, byte[] secret) throws Exception {
        // SHA-512 over the label and then the secret, cut to its first 16 bytes for the AES-128
        // key or the 16-byte CTR IV.
        MessageDigest sha = MessageDigest.getInstance("SHA-512");
        sha.update(label.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(sha.digest(secret), 16);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Joins the parts in argument order.
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
