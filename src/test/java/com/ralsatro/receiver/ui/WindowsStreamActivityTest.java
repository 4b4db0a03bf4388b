/*
 * Tests the stream activity with real UDP datagrams over loopback. open builds a StreamConfig with
 * free ports and a shared 32-byte key, runs a SessionTask that starts the activity, and builds the
 * activity from the intent that was started. send wraps each payload with PacketAuthenticator
 * under the same key, so the receiver accepts it. waitFor idles the main looper until a condition
 * holds or about 5 s pass. The tests watch JPEG chunks reassembled out of order, cursor packets
 * with one tampered tag, PCM audio with a sequence gap, and H.264 frames through repair and IDR
 * recovery, observing results through a shadow AudioTrack listener and a recording shadow
 * MediaCodec.
 */
package com.ralsatro.receiver.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;

import app.core.ControlServer;
import app.core.CursorState;
import app.core.PacketAuthenticator;
import app.core.SessionRegistry;
import app.core.SessionTask;
import app.core.StreamConfig;

import com.ralsatro.receiver.service.ReceiverService;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** WindowsStreamActivity receiving authenticated UDP video, audio and cursor packets from a loopback sender. */
@RunWith(RobolectricTestRunner.class)
public class WindowsStreamActivityTest {
    /**
     * Filled with 7 in open; config and send both use this array, so every tag send makes matches
     * what the receiver checks.
     */
    private final byte[] key = new byte[32];
    private ActivityController<WindowsStreamActivity> controller;
    private StreamConfig config;

    /**
     * Each enabled stream gets its own free UDP port from ControlServer.freeUdpPort; a disabled
     * audio or cursor stream gets port 0.
     */
    private WindowsStreamActivity open(String mimeType, boolean audio, boolean cursor) {
        Arrays.fill(key, (byte) 7);
        config = new StreamConfig(ControlServer.freeUdpPort(0), "Desk PC", mimeType, 1280, 720, 30,
                audio ? ControlServer.freeUdpPort(0) : 0, cursor ? ControlServer.freeUdpPort(0) : 0, key);
        ShadowSettings.setCanDrawOverlays(true);
        ReceiverService service = Robolectric.buildService(ReceiverService.class).get();
        // The task runs on the test thread; the activity start it makes is recorded by the shadow
        // application and read on the next line.
        new SessionTask("windows-test", service, config, 6).invoke();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(WindowsStreamActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // Ending every session and clearing shadow codecs keeps sockets and decoder registrations
        // from reaching the next test.
        SessionRegistry.INSTANCE.endAll();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    private void send(int port, byte[] payload) throws Exception {
        // A fresh socket per datagram; the 5 ms pause afterwards spaces the packets out on the
        // receiving side.
        byte[] packet = new PacketAuthenticator(key).wrap(payload);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
        }
        Thread.sleep(5);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of idle plus 20 ms sleep, about 5 s; a last idle and assert make a
        // timeout fail with "timed out".
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void jpegChunksOutOfOrderShowAsTheBitmap() throws Exception {
        WindowsStreamActivity activity = open("application/x-ralsatro-jpeg", false, false);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 16×8 bitmap compressed at quality 90 gives a small but decodable JPEG.
        Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        // Three nearly equal ranges; for a 300-byte JPEG the cuts are 0, 100, 200 and 300.
        int[] cuts = {0, bytes.length / 3, 2 * bytes.length / 3, bytes.length};
        // Sent in the order 2, 0, 1, so the image only appears if chunks are placed by index
        // rather than by arrival.
        for (int index : new int[] {2, 0, 1}) {
            byte[] chunk = Arrays.copyOfRange(bytes, cuts[index], cuts[index + 1]);
            // A 12-byte header: "MHJ1", an int, the chunk index as a short and the chunk count 3
            // as a short.
            send(config.videoPort, ByteBuffer.allocate(12 + chunk.length).put("MHJ1".getBytes()).putInt(9)
                    .putShort((short) index).putShort((short) 3).put(chunk).array());
        }
        // Passes once the activity shows a decoded image.
        waitFor(() -> activity.imageView.getDrawable() != null);
    }

    @Test
    public void cursorPacketMovesTheCursorAndABadTagIsDropped() throws Exception {
        WindowsStreamActivity activity = open("application/x-ralsatro-jpeg", false, true);
        byte[] forged = new PacketAuthenticator(key).wrap(cursor(5, 5));
        // Flipping the lowest bit of the last byte breaks the tag; this packet is sent raw rather
        // than through send, which would wrap it again.
        forged[forged.length - 1] ^= 1;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(forged, forged.length, InetAddress.getLoopbackAddress(), config.cursorPort));
        }
        // A correctly wrapped packet follows, and the state read back must carry its coordinates.
        send(config.cursorPort, cursor(640, 360));
        waitFor(() -> activity.cursorView.state != null);
        CursorState state = activity.cursorView.state;
        assertEquals(640, state.x);
        assertEquals(360, state.y);
        assertTrue(state.visible);
    }

    private static byte[] cursor(int x, int y) {
        // 17 bytes: "MHC1", int 1, x, y, then a byte of 1 that is read back as visible.
        return ByteBuffer.allocate(17).put("MHC1".getBytes()).putInt(1).putInt(x).putInt(y).put((byte) 1).array();
    }

    @Test
    public void pcmOfOneFormatReachesOneAudioTrackAndASmallGapIsSilence() throws Exception {
        // Both collections are filled from the AudioTrack write callback; each data array is
        // copied at write time.
        List<byte[]> written = new ArrayList<>();
        Set<Object> tracks = ConcurrentHashMap.newKeySet();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            tracks.add(track);
            synchronized (written) {
                written.add(data.clone());
            }
        };
        // Removed in finally, so the listener cannot outlive this test even when an assertion
        // fails.
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            open("application/x-ralsatro-jpeg", true, false);
            byte[] samples = new byte[400];
            // A non-zero fill lets the written output tell samples apart from inserted silence.
            Arrays.fill(samples, (byte) 3);
            // Sequences 10 and 12 leave 11 missing.
            for (int sequence : new int[] {10, 12}) {
                // A 16-byte header, "MHA1", int 48000, short 2, the sequence int and short 0, then
                // the samples.
                send(config.audioPort, ByteBuffer.allocate(16 + samples.length).put("MHA1".getBytes()).putInt(48000)
                        .putShort((short) 2).putInt(sequence).putShort((short) 0).put(samples).array());
            }
            // 400 + 400 + 400 = 1200 bytes: both packets plus the gap for the missing packet.
            waitFor(() -> total(written) >= 3 * samples.length);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            synchronized (written) {
                for (byte[] part : written) {
                    all.write(part);
                }
            }
            // Samples, then 400 zero bytes for sequence 11, then samples; all of it had to pass
            // through one track.
            byte[] expected = new byte[3 * samples.length];
            System.arraycopy(samples, 0, expected, 0, samples.length);
            System.arraycopy(samples, 0, expected, 2 * samples.length, samples.length);
            assertArrayEquals(expected, all.toByteArray());
            assertEquals("one AudioTrack for one format", 1, tracks.size());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    private static int total(List<byte[]> parts) {
        // Locks the same list as the listener, so the sum never sees a half-done add.
        synchronized (parts) {
            int sum = 0;
            for (byte[] part : parts) {
                sum += part.length;
            }
            return sum;
        }
    }

    // ---- H.264 ----

    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1f, (byte) 0xe9};
    /**
     * Both units go out in the first frame and are expected back as the decoder's csd-0 and csd-1
     * buffers.
     */
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * Puts the four-byte start code 00 00 00 01 before each unit; annexB(SPS) is 4 + 5 = 9 bytes.
     */
    private static byte[] annexB(byte[]... units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            out.write(0); out.write(0); out.write(0); out.write(1);
            out.write(unit, 0, unit.length);
        }
        return out.toByteArray();
    }

    /**
     * The first byte is the NAL header; the tests pass 0x65 for an IDR slice and 0x41 for a
     * non-IDR slice, as H.264 defines them.
     */
    private static byte[] slice(int type, int size) {
        byte[] unit = new byte[size];
        for (int i = 1; i < size; i++) {
            // (i * 31 + 1) | 1 is odd and therefore never zero, so no start-code pattern can
            // appear inside a slice.
            unit[i] = (byte) (i * 31 + 1 | 1);
        }
        unit[0] = (byte) type;
        return unit;
    }

    /**
     * A 20-byte header: "MHV" plus the mode letter, frameId, index, total and a long of 1000 ×
     * frameId. The frame size is added as a fifth field, making 24 bytes, when it is given.
     */
    private static byte[] mhv(char mode, int frameId, int index, int total, Integer frameSize, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate((frameSize == null ? 20 : 24) + payload.length);
        buffer.put(("MHV" + mode).getBytes()).putInt(frameId).putShort((short) index).putShort((short) total).putLong(1000L * frameId);
        if (frameSize != null) {
            buffer.putInt(frameSize);
        }
        return buffer.put(payload).array();
    }

    private static byte[] part(byte[] frame, int index) {
        // Pieces of 1300 bytes with a shorter last piece; a 1400-byte frame gives 1300 and 100.
        return Arrays.copyOfRange(frame, index * 1300, Math.min(frame.length, (index + 1) * 1300));
    }

    /**
     * XORs each part into a zeroed array from index 0, so a shorter part acts as if padded with
     * zeros.
     */
    private static byte[] xor(int length, byte[]... parts) {
        byte[] out = new byte[length];
        for (byte[] p : parts) {
            for (int i = 0; i < p.length; i++) {
                out[i] ^= p[i];
            }
        }
        return out;
    }

    @Test
    public void h264FramesReachTheDecoderAsAnnexBWithRepairAndWaitForIdrAfterAGap() throws Exception {
        List<byte[]> inputs = new ArrayList<>();
        List<MediaFormat> configured = new ArrayList<>();
        // 64 KiB input and output buffers; process records each input and writes no output.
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
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                synchronized (configured) {
                    configured.add(format);
                }
            }
        });
        // Registered under both the MIME type and the codec name, and listed as a surface-output
        // AVC decoder, so either kind of lookup reaches this recording config.
        ShadowMediaCodec.addDecoder("video/avc", codec);
        ShadowMediaCodec.addDecoder("c2.test.avc.decoder", codec);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0]).build()).build());

        WindowsStreamActivity activity = open("application/x-ralsatro-h264", false, false);
        // Supplies the output surface before any video packet arrives.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        int port = config.videoPort;

        // One MHV1 packet with no size field: SPS, PPS and a 300-byte IDR slice, expected back as
        // a single decoder input.
        byte[] first = annexB(SPS, PPS, slice(0x65, 300));
        send(port, mhv('1', 1, 0, 1, null, first));
        waitFor(() -> count(inputs) >= 1);
        synchronized (configured) {
            assertEquals(1, configured.size());
            // The config buffers keep each unit's start code.
            assertArrayEquals(annexB(SPS), bytes(configured.get(0).getByteBuffer("csd-0")));
            assertArrayEquals(annexB(PPS), bytes(configured.get(0).getByteBuffer("csd-1")));
        }

        // MHV2: the second data packet is lost and rebuilt from the XOR repair packet.
        byte[] second = annexB(slice(0x41, 1396));
        // second is 4 + 1396 = 1400 bytes: data packet 0 holds 1300, and the lost packet 1 would
        // hold 100.
        send(port, mhv('2', 2, 0, 2, second.length, part(second, 0)));
        // Index 2 is the repair packet part0 ⊕ part1; XOR with part0 yields part1, and the
        // 1400-byte frame size trims it back to 100 bytes.
        send(port, mhv('2', 2, 2, 2, second.length, xor(1300, part(second, 0), part(second, 1))));

        // MHV3: one packet of each parity group is lost and rebuilt from the even / odd parity.
        byte[] third = annexB(slice(0x41, 2696));
        // third is 2700 bytes, in parts of 1300, 1300 and 100; only data packet 2 is sent.
        send(port, mhv('3', 3, 2, 3, third.length, part(third, 2)));
        // Even parity part0 ⊕ part2; XOR with the received part2 gives back part0.
        send(port, mhv('3', 3, 3, 3, third.length, xor(1300, part(third, 0), part(third, 2))));
        // Odd parity over part1 alone carries part1 directly.
        send(port, mhv('3', 3, 4, 3, third.length, xor(1300, part(third, 1))));
        waitFor(() -> count(inputs) >= 3);

        // Frame 4 never arrives: frame 5 (not an IDR) waits, frame 6 (IDR) restarts the decoder.
        send(port, mhv('1', 5, 0, 1, null, annexB(slice(0x41, 200))));
        byte[] sixth = annexB(slice(0x65, 200));
        send(port, mhv('1', 6, 0, 1, null, sixth));
        waitFor(() -> count(inputs) >= 4);
        // A 100 ms wait before asserting exactly four inputs, so a late frame 5 would be caught.
        Thread.sleep(100);
        synchronized (inputs) {
            assertEquals(4, inputs.size());
            assertArrayEquals(first, inputs.get(0));
            assertArrayEquals(second, inputs.get(1));
            assertArrayEquals(third, inputs.get(2));
            assertArrayEquals(sixth, inputs.get(3));
        }
        synchronized (configured) {
            // One configure at the start and one more when frame 6, an IDR, restarts the decoder.
            assertEquals("the decoder is reset at the IDR", 2, configured.size());
        }
    }

    private static int count(List<?> list) {
        synchronized (list) {
            return list.size();
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // Reads through a duplicate, so the format's buffer keeps its position.
        buffer.duplicate().get(out);
        return out;
    }
}
