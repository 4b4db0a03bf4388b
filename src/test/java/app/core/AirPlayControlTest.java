/*
 * Exercises the AirPlay control surface on a Robolectric ReceiverService. Most tests send raw
 * request heads through an AirPlayRig's router and check the serialized reply. One test starts a
 * real RtspControlServer on loopback sockets to check its accept gate and error replies. The other
 * cases cover the /info plist, pair-setup, pair-verify, fp-setup refusal and the two NSD
 * advertisements with their TXT records. Each test gets a fresh service and rig.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.ralsatro.receiver.service.ReceiverService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class AirPlayControlTest {
    private ReceiverService service;
    private AirPlayRig rig;

    /**
     * A new service and rig for every test, so each test starts with its own rig's pairing state
     * and sender keys.
     */
    @Before
    public void setUp() {
        service = Robolectric.buildService(ReceiverService.class).get();
        rig = new AirPlayRig(service);
    }

    @After
    public void tearDown() {
        rig.router.close();
        rig.controller.release();
    }

    @Test
    public void optionsListsMethodsEchoesCSeqAndUnknownPathIs404() throws Exception {
        // The rig adds the blank line that ends the head. CSeq 7 must come back unchanged in the
        // reply.
        AirPlayRig.Reply options = rig.call("OPTIONS * RTSP/1.0\r\nCSeq: 7\r\n", new byte[0]);
        assertTrue(options.head, options.head.startsWith("RTSP/1.0 200 OK\r\n"));
        assertTrue(options.head, options.head.contains("CSeq: 7\r\n"));
        assertTrue(options.head, options.head.contains("Public: PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, GET, POST, PUT"));
        // An HTTP/1.1 request line gets an HTTP/1.1 status line, so the reply's protocol follows
        // the request's. An unknown path answers 404.
        AirPlayRig.Reply missing = rig.call("GET /nowhere HTTP/1.1\r\nHost: x\r\n", new byte[0]);
        assertTrue(missing.head, missing.head.startsWith("HTTP/1.1 404"));
    }

    /**
     * The control server as startProtocols builds it. Without a licence it drops every connection
     * unanswered; past the accept gate, a connection's malformed request gets 400 and a sound one
     * is refused by admission (403).
     */
    @Test
    public void serverRefusesWithoutLicenceAndAnswersMalformedWith400() throws Exception {
        ProtocolCoordinator staging = new ProtocolCoordinator(service);
        // Unlike the rig's pool, this one is built but never opened.
        PeerSelector pool = new PeerSelector(null, 2);
        MirrorApprovalManager policy = new MirrorApprovalManager();
        DeviceConfig config = rig.router.deviceInfo;
        SessionCache sessions = new SessionCache(rig.settings, staging, new ActionHandler(staging, pool, 0), new RaopServerRef(), config,
                null, 0, policy, null, null);
        RtspControlServer server = new RtspControlServer(0, sessions, new ConnectionFactory(staging, pool, 1),
                new AdmissionFunction(policy, staging, pool, 1), new CallbackFunction(6, config));
        // Port 0 lets the system pick a free port, and start returns the port actually bound.
        int port = server.start();
        // A separate loopback listener with backlog 2 lets the test accept connections itself. It
        // hands each accepted socket straight to handleClient without going through the server's
        // accept step.
        try (ServerSocket accept = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // This request goes to the server's own port and no handler call is made, so only the
            // server's accept path sees it. The empty string means the connection was closed with
            // no bytes written.
            assertEquals("", exchange(new Socket(InetAddress.getLoopbackAddress(), port), "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n", null));
            // Here the handler runs on the test thread after the request has already been written,
            // so the whole request is there when it reads.
            String malformed = exchange(new Socket(InetAddress.getLoopbackAddress(), accept.getLocalPort()), "this is not a request\r\n\r\n", server, accept);
            assertTrue(malformed, malformed.startsWith("RTSP/1.0 400 Bad Request\r\n"));
            String refused = exchange(new Socket(InetAddress.getLoopbackAddress(), accept.getLocalPort()), "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n", server, accept);
            // A well-formed OPTIONS request gets past parsing, but admission answers 403.
            assertTrue(refused, refused.startsWith("RTSP/1.0 403 Forbidden\r\n"));
        } finally {
            // Both are closed in finally, so a failed assertion doesn't leave the server's port or
            // the coordinator open.
            server.close();
            staging.close();
        }
    }

    /** Sends the request; with a server, hands the accepted end to its client handler as its worker would. */
    private static String exchange(Socket client, String request, RtspControlServer server, ServerSocket... accept) throws Exception {
        try (Socket socket = client) {
            // readAllBytes below blocks until the peer closes. With the 5-second timeout, a
            // connection that stays open fails the test with a SocketTimeoutException instead of
            // hanging.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The request is already buffered on the accepted socket when handleClient runs
            // synchronously. accept[0] is only read when a server is given, so the first call can
            // pass no listener.
            if (server != null) server.handleClient(accept[0].accept());
            InputStream in = socket.getInputStream();
            // ISO-8859-1 turns each reply byte into exactly one char, so nothing is lost before
            // the string checks.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void infoIsABinaryPlistDescribingTheReceiver() throws Exception {
        AirPlayRig.Reply reply = rig.call("GET /info RTSP/1.0\r\nCSeq: 2\r\n", new byte[0]);
        assertEquals(200, reply.status());
        assertTrue(reply.head.contains("Content-Type: application/x-apple-binary-plist"));
        NSDictionary info = (NSDictionary) BinaryPropertyListParser.parse(reply.body);
        assertEquals(rig.settings.getDeviceName(), info.objectForKey("name").toJavaObject());
        assertEquals("AppleTV3,1", info.objectForKey("model").toJavaObject());
        assertEquals(rig.settings.generateMacAddress(), info.objectForKey("deviceID").toJavaObject());
        assertEquals(rig.settings.getPublicKeyString(), info.objectForKey("pk").toJavaObject());
        // Read through Number, so the check holds whether the plist integer comes back as an
        // Integer or a Long.
        assertEquals(130233139191L, ((Number) info.objectForKey("features").toJavaObject()).longValue());
        // No session is active, so only the "audio" flag is set.
        assertEquals(4L, ((Number) info.objectForKey("flags").toJavaObject()).longValue());
        assertEquals(2, ((NSArray) info.objectForKey("audioFormats")).count());
        // Only the first display entry is checked: width 1920, with the installation id as its
        // uuid.
        NSDictionary display = (NSDictionary) ((NSArray) info.objectForKey("displays")).objectAtIndex(0);
        assertEquals(1920, ((Number) display.objectForKey("width").toJavaObject()).intValue());
        assertEquals(rig.settings.getInstallationId(), display.objectForKey("uuid").toJavaObject());
    }

    @Test
    public void pairSetupReturnsTheStoredKeyAndPairVerifySucceeds() throws Exception {
        // The receiver's Ed25519 public key as stored in settings. pair-setup must answer with
        // these exact bytes.
        byte[] stored = rig.settings.getEd25519Key().generatePublicKey().getEncoded();
        assertArrayEquals(stored, rig.post("/pair-setup", rig.senderIdentity.generatePublicKey().getEncoded()).body);
        // A 31-byte body is one byte short of an Ed25519 public key's 32 bytes and is refused with
        // 400.
        assertEquals(400, rig.post("/pair-setup", new byte[31]).status());
        // A full pair-verify leaves both the session key and the shared secret set on the rig's
        // PairingSession.
        assertEquals(200, rig.pair(false));
        assertNotNull(rig.pairing.sessionKey);
        assertNotNull(rig.pairing.sharedSecret);
    }

    @Test
    public void pairVerifyRefusesABadSignatureAndPhase2WithoutPhase1() throws Exception {
        // With one bit of the sender's signature flipped, phase 2 is refused and no session key is
        // set.
        assertEquals(400, rig.pair(true));
        assertNull(rig.pairing.sessionKey);
        // 68 zero bytes have the size of a phase-2 message (a 4-byte header and a 64-byte
        // encrypted signature) and its zero first byte, yet are refused. A 10-byte body is shorter
        // than either phase's 68 bytes.
        assertEquals(400, rig.post("/pair-verify", new byte[68]).status());
        assertEquals(400, rig.post("/pair-verify", new byte[10]).status());
    }

    @Test
    public void fpSetupIsRefused() throws Exception {
        assertEquals(400, rig.post("/fp-setup", new byte[]{70, 80, 76, 89, 3, 1, 1, 0, 0, 0, 0, 4, 2, 0, 0, 0}).status());
    }

    @Test
    public void bothServicesAreAdvertisedWithTheirTxtRecords() {
        String name = rig.settings.getDeviceName();
        String mac = rig.settings.generateMacAddress();
        String pk = rig.settings.getPublicKeyString();
        // Both registrars take the same name, MAC and key from settings, so both advertisements
        // are checked against one source.
        NsdRegistrar airplay = new NsdRegistrar(service, MediaHelper.createAirPlayDevice(name, mac, rig.settings.getInstallationId(), pk, 7000));
        NsdRegistrar raop = new NsdRegistrar(service, CommonUtils.createRaopService(7001, name, mac, pk));
        airplay.register();
        raop.register();
        try {
            // The NsdManager shadow keeps each registration's listener, keyed by service name and
            // type.
            ShadowNsdManager nsd = shadowOf((NsdManager) service.getSystemService(Context.NSD_SERVICE));
            NsdServiceInfo airplayInfo = registered(nsd, name, "_airplay._tcp.");
            assertEquals(7000, airplayInfo.getPort());
            assertEquals(mac, text(airplayInfo, "deviceid"));
            assertEquals("0x527FFFF7,0x1E", text(airplayInfo, "features"));
            assertEquals("AppleTV3,1", text(airplayInfo, "model"));
            assertEquals(pk, text(airplayInfo, "pk"));
            // The RAOP service name is the MAC without colons, upper-cased, then @ and the device
            // name. A MAC of aa:bb:cc:00:11:22 with the name Den gives AABBCC001122@Den.
            NsdServiceInfo raopInfo = registered(nsd, mac.replace(":", "").toUpperCase() + "@" + name, "_raop._tcp.");
            assertEquals(7001, raopInfo.getPort());
            assertEquals("0,3,5", text(raopInfo, "et"));
            assertEquals(pk, text(raopInfo, "pk"));
        } finally {
            // Both registrars are closed in finally, even if an assertion fails.
            airplay.close();
            raop.close();
        }
    }

    private static NsdServiceInfo registered(ShadowNsdManager nsd, String name, String type) {
        // A lookup key with only the name and type set. A missing listener fails the test with the
        // type in the message, before any info is fetched.
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(name);
        key.setServiceType(type);
        NsdManager.RegistrationListener listener = nsd.getRegistrationListener(key);
        assertNotNull(type + " not registered", listener);
        return nsd.getRegisteredServiceInfo(listener);
    }

    private static String text(NsdServiceInfo info, String key) {
        // TXT values are raw bytes. An absent key gives null instead of throwing.
        byte[] value = info.getAttributes().get(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
