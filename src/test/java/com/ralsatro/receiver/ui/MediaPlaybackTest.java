/*
 * Drives a DLNA audio session end to end under Robolectric. A PlaybackController issues LOAD and
 * the transport commands, and each one starts the playback activity with an intent that the test
 * fetches with nextStarted and hands over through onNewIntent. A loopback HTTP thread serves a
 * generated silent WAV, honours Range and records each request head. The player's states, its
 * isPlaying flags and the PlayerState values from the sender's status feed all collect in the
 * shared set seen. Tests poll that set, or the status registry, with runUntil, which advances the
 * main looper in 10 ms steps for up to 15 s.
 */
package com.ralsatro.receiver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.Player;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.service.ReceiverService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.core.CastProtocol;
import app.core.MediaType;
import app.core.PeerSelector;
import app.core.PlaybackController;
import app.core.PlaybackState3;
import app.core.PlaybackStatus;
import app.core.PlaybackStatusRegistry;
import app.core.PlayerState;
import app.core.SessionInfo;
import app.core.SessionRegistry;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A DLNA session's LOAD and commands, sent by PlaybackController, played by the
 * real ExoPlayer from a loopback server (a silent WAV, with Range) through a pass-through
 * audio/raw codec.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    /**
     * Keys the controller's session, the status-feed handler and the SessionRegistry check;
     * tearDown resets the registry entry under it.
     */
    private static final String ID = "dlna-playback-test";
    /**
     * The server thread appends request heads while the test thread reads them, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Every admission task of the controller passes through this gate's runIfOpen; setUp opens it
     * before the controller exists.
     */
    private final PeerSelector gate = new PeerSelector(null, 2);
    /**
     * Bound to a free loopback port in setUp; closing it in tearDown makes accept throw, which
     * ends the serve thread.
     */
    private ServerSocket server;
    private PlaybackController controller;
    /**
     * Null until load runs; tearDown only winds the activity down when it was built.
     */
    private ActivityController<MediaPlaybackActivity> screen;
    /**
     * What the player and the status feed went through: the host's AudioTrack takes all audio at
     * once, so the player can run to the end between two looks.
     */
    private final Set<Object> seen = ConcurrentHashMap.newKeySet();

    /**
     * Registers the decoder before any player is created, so it is already in the shadow codec
     * list when the player looks one up.
     */
    @Before
    public void setUp() throws IOException {
        MediaFormat raw = new MediaFormat();
        raw.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build()).build());
        // Input and output buffers are 64000 bytes each, and the lambda copies every input buffer
        // to the output unchanged.
        ShadowMediaCodec.addDecoder("test.raw.decoder", new ShadowMediaCodec.CodecConfig(64000, 64000, (in, out) -> out.put(in)));
        // Makes the overlay-drawing permission read as granted for the whole test.
        ShadowSettings.setCanDrawOverlays(true);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        gate.open();
        ReceiverService service = Robolectric.buildService(ReceiverService.class).get();
        // The DLNA gate's part of the receiver's admission, past its licence condition.
        controller = new PlaybackController(service, new SessionInfo(ID, CastProtocol.DLNA, MediaType.AUDIO), null, new Function1() {
            @Override
            public Object invoke(Object task) {
                // The Kotlin function types are used raw, so each task arrives as an Object and is
                // cast to Function0; the handler returns whatever runIfOpen returns.
                return gate.runIfOpen((Function0) task);
            }
        });
        // The sender's status feed, where setRemoteStatus installs it.
        synchronized (PlaybackStatusRegistry.INSTANCE) {
            // Written under the registry's monitor. Both this handler and the player listener add
            // to seen, so one containsAll can check player and sender together.
            PlaybackStatusRegistry.INSTANCE.commandHandlers.put(ID, new Function1() {
                @Override
                public Object invoke(Object status) {
                    // Adds only the status's state, such as PlayerState.PLAYING; its enum type
                    // keeps it apart from the Integer states and Boolean flags in the same set.
                    return seen.add(((PlaybackStatus) status).state);
                }
            });
        }
    }

    @After
    public void tearDown() throws IOException {
        // The activity is wound down first, then the controller is released, then the registry
        // entry is cleared and the socket closed.
        if (screen != null) screen.pause().stop().destroy();
        controller.release();
        PlaybackStatusRegistry.INSTANCE.reset(ID, null);
        server.close();
    }

    /**
     * Serves a 60 s silent WAV (under the player's 1 MiB loading step), or a 404 when not found;
     * answers Range requests and records each request's head.
     */
    private void serve(boolean found) {
        // 8000 samples/s × 2 bytes × 60 s = 960000 bytes of sample data; allocate zero-fills the
        // buffer, so every sample is silence.
        int data = 8000 * 2 * 60;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte PCM header: RIFF size 36 + data, fmt length 16, format 1, one
        // channel, 8000 Hz, byte rate 16000, block align 2, 16 bits, then the data length.
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        byte[] body = wav.array();
        // One daemon thread per serve call, handling connections one after another.
        Thread t = new Thread(() -> {
            while (true) {
                // Try-with-resources closes each socket after a single response, which matches the
                // Connection: close header.
                try (Socket s = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so header bytes are read unaltered.
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder head = new StringBuilder();
                    int start = 0;
                    // Reads only up to the blank line that ends the head; a request body is never
                    // read.
                    for (String line; (line = r.readLine()) != null && !line.isEmpty(); ) {
                        head.append(line).append('\n');
                        // 13 is the length of "range: bytes=", and only the start is taken. For
                        // example, "Range: bytes=4096-" or "bytes=4096-8191" both give start 4096,
                        // and both are served to the end of the file.
                        if (line.toLowerCase().startsWith("range: bytes=")) start = Integer.parseInt(line.substring(13).split("-")[0]);
                    }
                    requests.add(head.toString());
                    OutputStream o = s.getOutputStream();
                    if (!found) {
                        o.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                        // Continue still leaves the try block, so the socket is closed after the
                        // empty 404.
                        continue;
                    }
                    // For start 4096 on the 960044-byte file: 206, Content-Range "bytes
                    // 4096-960043/960044" and Content-Length 955948. Start 0 gets a plain 200 with
                    // the full length.
                    o.write(((start > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + (body.length - 1) + "/" + body.length
                            : "HTTP/1.1 200 OK") + "\r\nContent-Type: audio/wav\r\nAccept-Ranges: bytes\r\nContent-Length: "
                            + (body.length - start) + "\r\nConnection: close\r\n\r\n").getBytes());
                    o.write(body, start, body.length - start);
                } catch (IOException e) {
                    // A closed server ends the thread; any other I/O failure drops that one
                    // connection and the loop accepts the next.
                    if (server.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static Intent nextStarted() {
        // Idles the main looper so that queued startActivity calls run, then pops the next
        // recorded intent, or null when there is none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Never fails on timeout; callers assert after it returns, so a stall reports their own
     * message.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the looper clock by 10 ms per pass and sleeps 5 ms of real time, so the
            // server and the player's loader threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** The controller's LOAD opens the screen; the host then creates the video surface. */
    private MediaPlaybackActivity load(String path) {
        controller.startPlayback("http://127.0.0.1:" + server.getLocalPort() + path,
                "<DIDL-Lite><item><dc:title>Tone</dc:title><res protocolInfo=\"http-get:*:audio/wav:*\">x</res></item></DIDL-Lite>");
        // The intent that the LOAD started creates, starts and resumes the activity through setup.
        screen = Robolectric.buildActivity(MediaPlaybackActivity.class, nextStarted()).setup();
        MediaPlaybackActivity a = screen.get();
        if (a.playerView.getVideoSurfaceView() instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.playerView.getVideoSurfaceView()).getFakeSurfaceHolder();
            // Iterates over a copy so that a callback that changes the holder's callback list
            // cannot disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        }
        // Integer states and Boolean isPlaying flags share the set with the feed's PlayerState
        // values.
        a.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                seen.add(state);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                seen.add(isPlaying);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private MediaPlaybackActivity playing() throws InterruptedException {
        serve(true);
        MediaPlaybackActivity a = load("/tone.wav");
        // Needs all three: the player reached STATE_READY, it started playing, and the sender was
        // told PLAYING.
        runUntil(() -> seen.containsAll(List.of(Player.STATE_READY, true, PlayerState.PLAYING)));
        return a;
    }

    @Test
    public void loadPlaysAndReportsPlaying() throws Exception {
        playing();
        assertTrue(seen.toString(), seen.containsAll(List.of(Player.STATE_READY, true, PlayerState.PLAYING)));
        // The first request's head must carry this exact Accept header.
        assertTrue(requests.get(0), requests.get(0).contains("Accept: audio/wav,*/*;q=0.8"));
    }

    @Test
    public void controllerCommandsReachThePlayer() throws Exception {
        // Each controller command starts an intent, and the test delivers it by hand to the
        // activity that is already running.
        MediaPlaybackActivity a = playing();
        controller.pause();
        Intent pause = nextStarted();
        assertEquals("com.ralsatro.receiver.playback.PAUSE", pause.getAction());
        a.onNewIntent(pause);
        assertFalse(a.player.getPlayWhenReady());

        controller.seek(2);
        Intent seek = nextStarted();
        // The seek travels in whole seconds; after idling, 2 s shows up as a player position of
        // 2000 ms.
        assertEquals(2L, seek.getLongExtra("position_seconds", -1));
        a.onNewIntent(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000L, a.player.getCurrentPosition());

        controller.play();
        Intent play = nextStarted();
        assertEquals("com.ralsatro.receiver.playback.PLAY", play.getAction());
        a.onNewIntent(play);
        assertTrue(a.player.getPlayWhenReady());

        controller.stop();
        a.onNewIntent(nextStarted());
        shadowOf(Looper.getMainLooper()).idle();
        // Stop both finishes the screen and ends the session in SessionRegistry.
        assertTrue(a.isFinishing());
        assertFalse(SessionRegistry.INSTANCE.isActive(ID));
    }

    @Test
    public void afterATrackEndsANewLoadReportsItsDurationAndPosition() throws Exception {
        MediaPlaybackActivity a = playing();
        runUntil(() -> seen.contains(Player.STATE_ENDED));
        // A second LOAD of the same URL with null metadata, reaching the activity that already
        // played to the end.
        controller.startPlayback("http://127.0.0.1:" + server.getLocalPort() + "/tone.wav", null);
        Intent load = nextStarted();
        // Paused as it loads, so the host's AudioTrack does not run it to the end at once.
        controller.pause();
        Intent pause = nextStarted();
        // The load intent goes first and the pause second, in the order the controller started
        // them.
        a.onNewIntent(load);
        a.onNewIntent(pause);
        controller.seek(2);
        a.onNewIntent(nextStarted());
        // The status counts whole seconds: 960000 data bytes / 16000 bytes per second = 60 s
        // duration, and position 2 after the seek.
        runUntil(() -> PlaybackStatusRegistry.INSTANCE.status(ID).duration == 60 && PlaybackStatusRegistry.INSTANCE.status(ID).position == 2);
        PlaybackStatus status = PlaybackStatusRegistry.INSTANCE.status(ID);
        assertEquals(60L, status.duration);
        assertEquals(2L, status.position);
    }

    @Test
    public void notFoundEndsInNetworkErrorWithRetry() throws Exception {
        // Every request gets a 404 with an empty body.
        serve(false);
        MediaPlaybackActivity a = load("/missing.wav");
        runUntil(() -> a.playbackState == PlaybackState3.ERROR);
        assertEquals(PlaybackState3.ERROR, a.playbackState);
        assertEquals(a.getString(R.string.media_status_network_error), a.statusView.getText().toString());
        assertEquals(View.VISIBLE, a.recoveryButton.getVisibility());
        assertEquals(a.getString(R.string.media_action_retry), a.recoveryButton.getText().toString());
        // The screen shows ERROR with a Retry button while the sender is told STOPPED.
        assertEquals(PlayerState.STOPPED, PlaybackStatusRegistry.INSTANCE.status(ID).state);
    }

    @Test
    public void remotePlayPauseAndHeldSeek() throws Exception {
        MediaPlaybackActivity a = playing();
        controller.pause();
        a.onNewIntent(nextStarted());
        // Paused at 0 s, so the held seek later lands on an exact position without playback moving
        // it.
        controller.seek(0);
        a.onNewIntent(nextStarted());
        // Key presses are sent only once the player is READY again after the seek.
        runUntil(() -> a.player.getPlaybackState() == Player.STATE_READY);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(a.player.getPlayWhenReady());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(a.player.getPlayWhenReady());

        // With the controls hidden, right seeks: 10 s on the press, 30 s once held for 2 s or more,
        // committed on release.
        a.setControlsVisible(false);
        // KeyEvent(downTime 0, eventTime 0, DOWN, RIGHT, repeat 0) is a first press, so 10000 ms
        // is pending.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(10000L, (long) a.pendingSeekMs);
        // Event time 2500 ms since a down time of 0, repeat 1: held 2.5 s, so 30 s more is
        // pending.
        a.dispatchKeyEvent(new KeyEvent(0, 2500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        a.dispatchKeyEvent(new KeyEvent(0, 2600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.pendingSeekMs);
        // 0 + 10000 + 30000 = 40000 ms once the release commits the pending seek.
        assertEquals(40000L, a.player.getCurrentPosition());
    }
}
