package app.core;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;

import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.ScreenMirrorActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import kotlin.jvm.functions.Function0;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An AirPlay mirror session: data frames held until approval, the decoder on ScreenMirrorActivity's surface, the remote, TEARDOWN. */
@RunWith(RobolectricTestRunner.class)
public class MirrorSessionTest {
    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43, 0x10};

    private final List<byte[]> inputs = new ArrayList<>();
    private final List<MediaFormat> configured = new ArrayList<>();
    private ReceiverService service;
    private ProtocolCoordinator staging;
    private MirrorApprovalManager policy;
    private MirrorStream mirror;
    private FairPlayKeys keys;
    private StreamStarter starter;
    private final Object lock = new Object();
    private final RaopPlayback raop = new RaopPlayback();
    private final DialogFlag audioActive = new DialogFlag();
    private final RegexPattern announce = new RegexPattern();
    private final Function0 closeConnection = new Function0() {
        @Override
        public Object invoke() {
            return kotlin.Unit.INSTANCE;
        }
    };

    @Before
    public void setUp() {
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] data = new byte[in.remaining()];
                in.get(data);
                synchronized (inputs) {
                    inputs.add(data);
                }
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                synchronized (configured) {
                    configured.add(format);
                }
            }
        });
        ShadowMediaCodec.addDecoder("video/avc", codec);
        ShadowMediaCodec.addDecoder("c2.test.avc.decoder", codec);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(ReceiverService.class).get();
        staging = new ProtocolCoordinator(service);
        policy = new MirrorApprovalManager();
        mirror = new MirrorStream(new ConnectionFactory(staging, new PeerSelector(null, 2), 2),
                source -> policy.admissionState((String) source), source -> policy.isApproved((String) source), "TV");
        mirror.startListeners();
        keys = new FairPlayKeys("airplay-mirror-test", "127.0.0.1", null, null);
        FairPlaySession.setCurrent(keys);
        starter = new StreamStarter(staging, lock, raop, policy, mirror, "127.0.0.1", closeConnection, audioActive, announce);
    }

    @After
    public void tearDown() {
        mirror.close();
        policy.close();
        raop.close();
        FairPlaySession.clear(keys.id);
        SessionRegistry.INSTANCE.endAll();
        MirrorPlayback.releaseDecoder();
        MirrorPlayback.config = null;
        MirrorPlayback.surface = null;
        MirrorPlayback.sessionKey = null;
        MirrorPlayback.gopCache.reset();
        MirrorPlayback.setAvSyncOffset(0);
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    private static byte[] frame(int type, byte[] payload) {
        ByteBuffer header = ByteBuffer.allocate(128 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(payload.length).put((byte) type).put((byte) 0).putShort((short) 0).putLong(90000L);
        header.position(128);
        return header.put(payload).array();
    }

    private static byte[] avcC() {
        ByteBuffer record = ByteBuffer.allocate(11 + SPS.length + PPS.length);
        record.put((byte) 1).put(SPS[1]).put(SPS[2]).put(SPS[3]).put((byte) 0xFF).put((byte) 0xE1)
                .putShort((short) SPS.length).put(SPS).put((byte) 1).putShort((short) PPS.length).put(PPS);
        return record.array();
    }

    private Socket sendConfigAndKeyFrame() throws Exception {
        Socket socket;
        // The listeners take a connection only while the receiving gate (behind the licence lease) is open:
        // the test accepts it and hands it on as the accept loop does past that check.
        try (java.net.ServerSocket data = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            socket = new Socket("127.0.0.1", data.getLocalPort());
            Socket accepted = data.accept();
            mirror.clients.track(accepted);
            mirror.clientPool.tryExecute(new SessionTask(MirrorMode.DATA, mirror, accepted, 2));
        }
        OutputStream out = socket.getOutputStream();
        out.write(frame(1, avcC()));
        out.write(frame(0, ByteBuffer.allocate(4 + IDR.length).putInt(IDR.length).put(IDR).array()));
        out.flush();
        return socket;
    }

    private ScreenMirrorActivity openStartedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("ScreenMirrorActivity opened", intent);
        assertEquals(ScreenMirrorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(keys.id, intent.getStringExtra("mirror_session_id"));
        return Robolectric.buildActivity(ScreenMirrorActivity.class, intent).setup().get();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private int inputCount() {
        synchronized (inputs) {
            return inputs.size();
        }
    }

    @Test
    public void approvedSessionOpensTheActivityDecodesAnnexBAndTeardownClosesIt() throws Exception {
        assertEquals(MirrorApprovalState.REQUEST_APPROVAL, policy.requestApproval(new StagedTransport("127.0.0.1", "req-1", keys, starter, closeConnection)).state);
        try (Socket socket = sendConfigAndKeyFrame()) {
            Thread.sleep(300);
            assertNull("nothing opens before approval", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

            // The user approves: the approval prompt runs this task.
            new ProtocolTask("req-1", policy, staging, mirror).invoke();
            ScreenMirrorActivity activity = openStartedActivity();
            Surface surface = new Surface(new SurfaceTexture(0));
            activity.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            });
            waitFor(() -> inputCount() >= 1);
            synchronized (configured) {
                MediaFormat format = configured.get(0);
                assertArrayEquals(annexB(SPS), bytes(format.getByteBuffer("csd-0")));
                assertArrayEquals(annexB(PPS), bytes(format.getByteBuffer("csd-1")));
            }
            synchronized (inputs) {
                // The first key frame carries the parameter sets before it.
                assertArrayEquals(annexB(SPS, PPS, IDR), inputs.get(0));
            }
            byte[] slice = {0x41, (byte) 0x9a, 0x02, 0x11, 0x05};
            socket.getOutputStream().write(frame(0, ByteBuffer.allocate(4 + slice.length).putInt(slice.length).put(slice).array()));
            waitFor(() -> inputCount() >= 2);
            synchronized (inputs) {
                assertArrayEquals(annexB(slice), inputs.get(1));
            }

            // TEARDOWN of the mirror stream (type 110) runs the setup handler's onMirrorStopped.
            new HandlerTask(policy, lock, mirror, raop, audioActive, announce, 0).invoke(keys.id);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void refusedSendersFramesAreDropped() throws Exception {
        policy.requestApproval(new StagedTransport("127.0.0.1", "req-1", keys, starter, closeConnection));
        try (Socket socket = sendConfigAndKeyFrame()) {
            Thread.sleep(200);
            // The user refuses: the prompt's cancel task.
            new SessionTask("req-1", policy, mirror, 5).invoke();
            socket.setSoTimeout(3000);
            try {
                assertEquals(-1, socket.getInputStream().read());
            } catch (java.net.SocketException reset) {
                // closed by the receiver
            }
        }
        Thread.sleep(200);
        assertEquals(0, inputCount());
        assertNull(MirrorPlayback.config);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void remoteShiftsTheAvOffsetAndBackAsksBeforeLeaving() {
        assertEquals(Boolean.TRUE, starter.invoke(Boolean.TRUE));
        ScreenMirrorActivity activity = openStartedActivity();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(40, MirrorPlayback.avSyncOffsetMs);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(20, MirrorPlayback.avSyncOffsetMs);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(0, MirrorPlayback.avSyncOffsetMs);

        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    private static byte[] annexB(byte[]... units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(unit, 0, unit.length);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.duplicate().get(out);
        return out;
    }
}
