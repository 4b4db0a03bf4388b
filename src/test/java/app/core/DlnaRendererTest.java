/*
 * Drives the DLNA renderer's RequestHandler in-process. Raw request text is parsed by RtspParser,
 * handled as coming from one fixed sender address, and the serialized response is checked as text.
 * The PlaybackController behind it admits actions through an opened PeerSelector, and
 * ApprovalStore is kept active so the first load raises the approval prompt. Tests cover SSDP
 * search replies on a loopback socket, the device and service descriptions, the AVTransport
 * commands that start and control the playback screen, SOAP faults, status queries and volume, and
 * event subscription with NOTIFY delivery. Teardown closes the handler, releases the controller
 * and cancels any prompt still pending before clearing active.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The DLNA renderer past the licence gate, built as ReceiverService.startProtocols builds it: the
 * resource gate opened, ApprovalStore active, the request handler fed requests parsed from the wire.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String SENDER = "192.168.1.50";

    private ReceiverService service;
    private PlaybackController controller;
    private RequestHandler handler;

    @Before
    public void setUp() {
        service = Robolectric.buildService(ReceiverService.class).get();
        // Opened here so actions passed through the admit function actually run.
        PeerSelector resourceGate = new PeerSelector(null, 2);
        resourceGate.open();
        // What ProtocolCoordinator.tryAdmit does once its licence-bound gate is open.
        Function1 admitted = new Function1() {
            @Override
            public Object invoke(Object action) {
                return resourceGate.runIfOpen((Function0) action);
            }
        };
        controller = new PlaybackController(service, new SessionInfo("dlna-test", CastProtocol.DLNA, MediaType.VIDEO), null, admitted);
        handler = new RequestHandler(new DeviceDescription("Living Room", "install-1"), controller);
        // Set under the same lock that tearDown uses to clear it.
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = true;
        }
    }

    @After
    public void tearDown() {
        handler.close();
        controller.release();
        // Looked up through pending, so a test that never prompted has nothing to cancel.
        ApprovalRequest pending = ApprovalStore.pending == null ? null : ApprovalStore.pending.request;
        if (pending != null) ApprovalStore.INSTANCE.cancel(pending.requestKey);
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = false;
        }
    }

    /** Parses raw request text as the server's connection does and returns the response as text. */
    private String call(String request) throws Exception {
        // One parser handles every request form used here: GET, POST, SUBSCRIBE and UNSUBSCRIBE.
        RtspRequest parsed = RtspParser.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
        RtspResponse response = handler.handle(parsed, new CastingSource(CastProtocol.DLNA, SENDER, null, null, null));
        return new String(response.serialize(parsed), StandardCharsets.UTF_8);
    }

    private String soap(String action, String arguments) throws Exception {
        // InstanceID 0 comes before the caller's arguments in every action body.
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID>" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count of the body, not its character count, so
        // non-ASCII arguments are still framed correctly.
        return call("POST /AVTransport/control HTTP/1.1\r\nHost: x\r\nUser-Agent: TestSender/1.0\r\n"
                + "SOAPACTION: \"" + AVT + "#" + action + "\"\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\n\r\n" + body);
    }

    private static String escape(String xml) {
        // The & is replaced first. Doing it later would turn the &lt; made by the next step into
        // &amp;lt;.
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Intent nextActivity() {
        // Work posted to the main looper, such as the prompt or a player intent, starts only once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service.getApplication()).getNextStartedActivity();
    }

    private static void assertWellFormed(String response) throws Exception {
        // The body begins after the first CRLF CRLF that ends the headers; the +4 skips those four
        // characters.
        String xml = response.substring(response.indexOf("\r\n\r\n") + 4);
        // Parsing throws on malformed XML, which fails the test.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void mSearchIsAnsweredByUnicastForRendererAndAllUntilTheSocketCloses() throws Exception {
        // The location given here is echoed in the LOCATION header of each reply.
        SsdpDiscovery discovery = new SsdpDiscovery(new UpnpDevice("install-1", "http://127.0.0.1:49152/device.xml"));
        // The receive loop as start() runs it, on a loopback socket: group membership is the host's part.
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // The fields start() would set are filled in by hand, so the receive loop runs without
        // joining a multicast group.
        discovery.socket = socket;
        discovery.running.set(true);
        Thread loop = new Thread(new DispatchTask2(discovery, socket, 19));
        loop.start();
        try (DatagramSocket asker = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A two-second receive timeout makes a missing answer fail the test instead of hanging
            // it.
            asker.setSoTimeout(2000);
            // The query goes straight to the discovery socket's port. One answer is expected for a
            // single device type.
            Set<String> renderer = search(asker, socket.getLocalPort(), "urn:schemas-upnp-org:device:MediaRenderer:1", 1);
            String answer = renderer.iterator().next();
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(answer, answer.contains("LOCATION: http://127.0.0.1:49152/device.xml\r\n"));
            assertTrue(answer, answer.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"));
            assertTrue(answer, answer.contains("USN: uuid:install-1::urn:schemas-upnp-org:device:MediaRenderer:1\r\n"));
            // ssdp:all answers once per advertised target: root device, UDN, renderer, three services.
            assertEquals(6, search(asker, socket.getLocalPort(), "ssdp:all", 6).size());
            // The socket closed under the loop while discovery still runs: the loop ends instead of spinning.
            socket.close();
            // A bounded wait; isAlive below tells whether the loop really ended.
            loop.join(5000);
            assertFalse("receive loop still running after its socket closed", loop.isAlive());
        } finally {
            discovery.close();
        }
    }

    private static Set<String> search(DatagramSocket asker, int port, String target, int expected) throws Exception {
        // The HOST header names the standard SSDP multicast address, even though the packet is
        // sent by unicast to the loopback port.
        byte[] query = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + target + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        asker.send(new DatagramPacket(query, query.length, InetAddress.getLoopbackAddress(), port));
        // A set merges identical packets, so expected counts distinct answers. If fewer arrive,
        // receive throws on its timeout.
        Set<String> answers = new HashSet<>();
        while (answers.size() < expected) {
            // A fresh 2048-byte buffer for each packet; only getLength bytes are decoded.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            asker.receive(packet);
            answers.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
        }
        return answers;
    }

    @Test
    public void deviceDescriptionAndEachScpdAreServed() throws Exception {
        String description = call("GET /device.xml HTTP/1.1\r\nHost: x\r\n\r\n");
        assertTrue(description, description.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(description.contains("urn:schemas-upnp-org:device:MediaRenderer:1"));
        assertTrue(description.contains("<friendlyName>Living Room</friendlyName>"));
        assertWellFormed(description);
        for (String service : new String[]{"AVTransport", "RenderingControl", "ConnectionManager"}) {
            assertTrue(description.contains("/" + service + "/control"));
            String scpd = call("GET /" + service + "/scpd.xml HTTP/1.1\r\nHost: x\r\n\r\n");
            assertTrue(scpd, scpd.startsWith("HTTP/1.1 200 OK\r\n") && scpd.contains("<actionList>"));
            assertWellFormed(scpd);
        }
        // An unknown service name gets 404.
        assertTrue(call("GET /Nothing/scpd.xml HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void setUriAndPlayStartThePlayerAfterApprovalThenPauseSeekStop() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The title holds &amp;, and the whole DIDL is escaped again below, so the load intent
        // must show a single plain &.
        String didl = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item><dc:title>Holiday &amp; Sea</dc:title>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://192.168.1.20/movie.mp4</res></item></DIDL-Lite>";
        // Both SetAVTransportURI and Play answer 200 before any approval; playback waits on the
        // prompt.
        assertTrue(soap("SetAVTransportURI", "<CurrentURI>http://192.168.1.20/movie.mp4</CurrentURI><CurrentURIMetaData>"
                + escape(didl) + "</CurrentURIMetaData>").startsWith("HTTP/1.1 200 OK"));
        assertTrue(soap("Play", "<Speed>1</Speed>").startsWith("HTTP/1.1 200 OK"));

        // The sender is unknown, so the prompt comes first; the user approves it.
        Intent prompt = nextActivity();
        assertNotNull("approval prompt", prompt);
        // The prompt intent carries the key under which ApprovalStore files the pending request.
        String key = prompt.getStringExtra("casting_approval_request_key");
        assertNotNull(ApprovalStore.INSTANCE.findPending(key));
        // Approves directly, without the prompt screen; the LOAD intent follows on the next idle.
        ApprovalStore.INSTANCE.approve(service, key);

        Intent load = nextActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("com.ralsatro.receiver.playback.LOAD", load.getAction());
        assertEquals("http://192.168.1.20/movie.mp4", load.getStringExtra("media_uri"));
        assertEquals("video/mp4", load.getStringExtra("media_mime_type"));
        assertEquals("Holiday & Sea", load.getStringExtra("media_title"));

        soap("Pause", "");
        assertEquals("com.ralsatro.receiver.playback.PAUSE", nextActivity().getAction());
        // REL_TIME 00:01:05 is 1 minute and 5 seconds, so 65 is expected.
        soap("Seek", "<Unit>REL_TIME</Unit><Target>00:01:05</Target>");
        Intent seek = nextActivity();
        assertEquals("com.ralsatro.receiver.playback.SEEK", seek.getAction());
        assertEquals(65L, seek.getLongExtra("position_seconds", -1L));
        soap("Stop", "");
        assertEquals("com.ralsatro.receiver.playback.STOP", nextActivity().getAction());
    }

    @Test
    public void badRequestsGetSoapFaults() throws Exception {
        String unknown = soap("Teleport", "");
        // An unknown action gets HTTP 500 with UPnP error 401. An empty CurrentURI gives 402, a
        // TRACK_NR seek gives 710, and an unparsable target gives 711.
        assertTrue(unknown, unknown.startsWith("HTTP/1.1 500") && unknown.contains("<errorCode>401</errorCode>"));
        assertTrue(soap("SetAVTransportURI", "<CurrentURI></CurrentURI>").contains("<errorCode>402</errorCode>"));
        assertTrue(soap("Seek", "<Unit>TRACK_NR</Unit><Target>1</Target>").contains("<errorCode>710</errorCode>"));
        assertTrue(soap("Seek", "<Unit>REL_TIME</Unit><Target>soon</Target>").contains("<errorCode>711</errorCode>"));
    }

    @Test
    public void statusQueriesReportTheRegistryAndVolumeDrivesTheMusicStream() throws Exception {
        // Before any session is open, GetTransportInfo reports whatever state the controller's
        // status holds.
        assertTrue(soap("GetTransportInfo", "").contains("<CurrentTransportState>" + controller.getStatus().state.name() + "</CurrentTransportState>"));
        // Volume commands act only on a session the registry lists: open one as a load does.
        controller.sessions.open(controller.session, new DeferredAction(0, 1L, controller));
        // Position 125 s and duration 3725 s are expected as H:MM:SS: 125 is 0:02:05 and 3725 is
        // 1:02:05.
        PlaybackStatusRegistry.INSTANCE.update("dlna-test", 1L, new PlaybackStatus(PlayerState.PLAYING, "http://192.168.1.20/a.mp4", "", null, "", 125L, 3725L, 50, false));
        String transport = soap("GetTransportInfo", "");
        assertTrue(transport, transport.contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
        String position = soap("GetPositionInfo", "");
        assertTrue(position, position.contains("<TrackURI>http://192.168.1.20/a.mp4</TrackURI>"));
        assertTrue(position, position.contains("<RelTime>0:02:05</RelTime>") && position.contains("<TrackDuration>1:02:05</TrackDuration>"));

        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // DesiredVolume 100 is expected to set the music stream to its maximum.
        soap("SetVolume", "<Channel>Master</Channel><DesiredVolume>100</DesiredVolume>");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // DesiredMute 1 mutes the music stream.
        soap("SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void subscribeNotifiesLastChangeAndUnsubscribeEndsIt() throws Exception {
        // Loopback callbacks are refused.
        assertTrue(call("SUBSCRIBE /AVTransport/event HTTP/1.1\r\nHost: x\r\nCALLBACK: <http://127.0.0.1:9/cb>\r\nNT: upnp:event\r\n\r\n")
                .startsWith("HTTP/1.1 412"));
        // A LAN callback is subscribed; its first event can't be delivered (a link-local address with no scope), so it is dropped.
        String reply = call("SUBSCRIBE /AVTransport/event HTTP/1.1\r\nHost: x\r\nCALLBACK: <http://[fe80::1]:9/cb>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n");
        // The granted timeout echoes the requested Second-300.
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK") && reply.contains("TIMEOUT: Second-300"));
        // Pulls the SID value out of the reply headers; the (?s) flag lets .* cross line breaks.
        String dropped = reply.replaceAll("(?s).*SID: (uuid:[^\r]*)\r\n.*", "$1");
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until the subscription is gone from the map, because it is
        // not removed before the SUBSCRIBE reply returns.
        while (handler.eventManager.subscriptions.get(dropped) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(handler.eventManager.subscriptions.get(dropped));

        try (ServerSocket callback = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            callback.setSoTimeout(5000);
            // Past the callback filter: a subscription as SUBSCRIBE makes it, its callback on this host.
            String sid = "uuid:subscriber-1";
            // Inserted straight into the subscription map with a loopback callback, which
            // SUBSCRIBE itself refuses, and an expiry 300000 ms (five minutes) ahead.
            handler.eventManager.subscriptions.put(sid, new Subscription(sid, new NotifyCallback(InetAddress.getLoopbackAddress(),
                    callback.getLocalPort(), "/cb"), EventType.AVT, System.currentTimeMillis() + 300_000L));
            // A renewal by SID alone, with no CALLBACK or NT, sets the timeout to 600 seconds.
            String renewed = call("SUBSCRIBE /AVTransport/event HTTP/1.1\r\nHost: x\r\nSID: " + sid + "\r\nTIMEOUT: Second-600\r\n\r\n");
            assertTrue(renewed, renewed.startsWith("HTTP/1.1 200 OK") && renewed.contains("TIMEOUT: Second-600"));
            // Asks the event manager to send; the NOTIFY arrives as a connection to the callback
            // socket.
            handler.eventManager.requestDispatch();
            try (Socket notify = callback.accept()) {
                // readAllBytes reads until the sender closes the connection, so the whole NOTIFY
                // request is captured.
                String event = readAll(notify.getInputStream());
                assertTrue(event, event.startsWith("NOTIFY /cb HTTP/1.1\r\n"));
                // SEQ 0 marks the first event this subscription receives.
                assertTrue(event, event.contains("SID: " + sid + "\r\n") && event.contains("SEQ: 0\r\n"));
                assertTrue(event, event.contains("<LastChange>") && event.contains("TransportState"));
            }
            assertTrue(call("UNSUBSCRIBE /AVTransport/event HTTP/1.1\r\nHost: x\r\nSID: " + sid + "\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
            assertNull(handler.eventManager.subscriptions.get(sid));
            handler.eventManager.requestDispatch();
            // A shorter timeout: 1.5 seconds of silence counts as no event.
            callback.setSoTimeout(1500);
            try (Socket late = callback.accept()) {
                throw new AssertionError("event after UNSUBSCRIBE");
            } catch (SocketTimeoutException expected) {
                // nothing more is sent
            }
            // A second UNSUBSCRIBE for the removed SID is refused with 412.
            assertTrue(call("UNSUBSCRIBE /AVTransport/event HTTP/1.1\r\nHost: x\r\nSID: " + sid + "\r\n\r\n").startsWith("HTTP/1.1 412"));
        }
    }

    private static String readAll(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
