/*
 * Wraps a Player so that most calls first assert, through checkLooper, that they run on the
 * player's looper (its field t), then forward to the player, sometimes under a different method
 * such as h0 or k0. A few getters call U0() on the player and then read one of its fields directly
 * instead of calling a getter. Listener registration wraps each listener in a fresh
 * ListenerAdapter bound to this wrapper. Composite readers such as getPlaybackInfo and
 * getPlaybackState gate each value on b0(16) and b0(17), falling back to 0, -1, null or the
 * sentinel -9223372036854775807 when a command is unavailable.
 */
package app.core;

import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.List;

public final class MainThreadPlayer implements PlayerCommands {

    /**
     * Every checked method forwards here; its field t is the looper that checkLooper compares
     * against, and B() returns that same looper.
     */
    public final Player wrappedPlayer;

    public MainThreadPlayer(Player player) {
        this.wrappedPlayer = player;
    }

    @Override
    public final int A() {
        checkLooper();
        return wrappedPlayer.A();
    }

    /** Fails unless called on the looper the wrapped player runs on. */
    public final void checkLooper() {
        // Loopers are compared by identity, so a thread without a looper gets null from
        // Looper.myLooper() and fails unless t is null too.
        Preconditions.checkState(Looper.myLooper() == wrappedPlayer.t);
    }

    @Override
    public final Tracks C() {
        checkLooper();
        return wrappedPlayer.C();
    }

    @Override
    public final boolean D() {
        checkLooper();
        Player player = wrappedPlayer;
        // Calls U0() before reading the field G directly, the same order used by the other getters
        // that return a player field.
        player.U0();
        return player.G;
    }

    @Override
    public final TrackSelectionParameters E() {
        checkLooper();
        return wrappedPlayer.E();
    }

    @Override
    public final void F(long j2) {
        checkLooper();
        wrappedPlayer.F(j2);
    }

    @Override
    public final boolean G() {
        checkLooper();
        return wrappedPlayer.G();
    }

    @Override
    public final boolean H() {
        checkLooper();
        return wrappedPlayer.H();
    }

    @Override
    public final long I() {
        checkLooper();
        return wrappedPlayer.I();
    }

    @Override
    public final void J() {
        checkLooper();
        wrappedPlayer.J();
    }

    @Override
    public final long K() {
        checkLooper();
        return wrappedPlayer.K();
    }

    @Override
    public final int L() {
        checkLooper();
        return wrappedPlayer.L();
    }

    @Override
    public final void M() {
        checkLooper();
        wrappedPlayer.M();
    }

    @Override
    public final void O(TextureView textureView) {
        checkLooper();
        wrappedPlayer.O(textureView);
    }

    @Override
    public final void P(TextureView textureView) {
        checkLooper();
        wrappedPlayer.P(textureView);
    }

    @Override
    public final void R() {
        checkLooper();
        wrappedPlayer.R();
    }

    @Override
    public final void S(PlayerListener playerListener) {
        checkLooper();
        // Each call builds a new ListenerAdapter around the listener and adds it through the
        // player's member m, whereas z() hands its adapter to the player's z().
        ListenerAdapter listenerAdapter = new ListenerAdapter(this, playerListener);
        wrappedPlayer.m.a(listenerAdapter);
    }

    @Override
    public final void U(List list) {
        checkLooper();
        wrappedPlayer.U(list);
    }

    @Override
    public final void V() {
        checkLooper();
        wrappedPlayer.V();
    }

    @Override
    public final void W() {
        checkLooper();
        wrappedPlayer.W();
    }

    @Override
    public final void X() {
        checkLooper();
        wrappedPlayer.X();
    }

    @Override
    public final long Y() {
        checkLooper();
        return wrappedPlayer.Y();
    }

    @Override
    public final int Z() {
        checkLooper();
        return wrappedPlayer.Z();
    }

    @Override
    public final void a(AudioAttributes2 audioAttributes2) {
        checkLooper();
        wrappedPlayer.a(audioAttributes2);
    }

    @Override
    public final int a0() {
        checkLooper();
        return wrappedPlayer.a0();
    }

    @Override
    public final AudioAttributes2 b() {
        checkLooper();
        return wrappedPlayer.b();
    }

    @Override
    public final boolean b0(int i) {
        checkLooper();
        return wrappedPlayer.b0(i);
    }

    @Override
    public final void c() {
        checkLooper();
        wrappedPlayer.c();
    }

    @Override
    public final long c0() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.v;
    }

    @Override
    public final void d(List list, int i, long j) {
        checkLooper();
        wrappedPlayer.d(list, i, j);
    }

    @Override
    public final boolean d0() {
        checkLooper();
        return wrappedPlayer.d0();
    }

    @Override
    public final MediaItem2 e() {
        checkLooper();
        return wrappedPlayer.e();
    }

    @Override
    public final void e0(MediaItem3 mediaItem3) {
        checkLooper();
        wrappedPlayer.e0(mediaItem3);
    }

    @Override
    public final void f(TrackSelectionParameters parameters) {
        checkLooper();
        wrappedPlayer.f(parameters);
    }

    @Override
    public final void g(int i) {
        checkLooper();
        wrappedPlayer.g(i);
    }

    @Override
    public final boolean h() {
        checkLooper();
        return wrappedPlayer.h();
    }

    @Override
    public final long i() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.w;
    }

    @Override
    public final void j(MediaItem3 mediaItem3, long j) {
        checkLooper();
        wrappedPlayer.j(mediaItem3, j);
    }

    @Override
    public final boolean k() {
        checkLooper();
        return wrappedPlayer.k();
    }

    @Override
    public final int l() {
        checkLooper();
        return wrappedPlayer.l();
    }

    @Override
    public final long m() {
        checkLooper();
        return wrappedPlayer.m();
    }

    @Override
    public final void n(SurfaceView surfaceView) {
        checkLooper();
        wrappedPlayer.n(surfaceView);
    }

    @Override
    public final void o() {
        checkLooper();
        wrappedPlayer.o();
    }

    @Override
    public final void p(SurfaceView surfaceView) {
        checkLooper();
        wrappedPlayer.p(surfaceView);
    }

    @Override
    public final long q() {
        checkLooper();
        return wrappedPlayer.q();
    }

    @Override
    public final void r(int i, long j) {
        checkLooper();
        // Maps to h0 with false as the last argument, as seekToMediaItem does; only
        // seekToNextMediaItem passes true, and only when the target is the current index.
        wrappedPlayer.h0(i, j, false);
    }

    @Override
    public final boolean s() {
        checkLooper();
        return wrappedPlayer.s();
    }

    @Override
    public final int t() {
        checkLooper();
        return wrappedPlayer.t();
    }

    @Override
    public final boolean u() {
        checkLooper();
        return wrappedPlayer.u();
    }

    @Override
    public final boolean v() {
        checkLooper();
        return wrappedPlayer.v();
    }

    @Override
    public final int w() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.F;
    }

    @Override
    public final void x(boolean z2) {
        checkLooper();
        wrappedPlayer.x(z2);
    }

    @Override
    public final Timeline2 y() {
        checkLooper();
        return wrappedPlayer.y();
    }

    @Override
    public final void z(PlayerListener playerListener) {
        checkLooper();
        ListenerAdapter listenerAdapter = new ListenerAdapter(this, playerListener);
        wrappedPlayer.z(listenerAdapter);
    }

    /**
     * Collects a snapshot in one pass: command 16, checked by b0(16), gates every item-dependent
     * value, including the ad flag, duration, position, percent, total buffered time, live offset
     * and content values, while the playback state applies its own gating.
     */
    public final PlaybackStateSnapshot getPlaybackInfo() {
        Player player = wrappedPlayer;
        boolean itemAvailable = b0(16);
        Object snapshotDefaults = PlaybackStateSnapshot.k;
        PlaybackState playbackState = getPlaybackState();
        // Short-circuits, so h() is asked only when command 16 is available.
        boolean playingAd = itemAvailable && h();
        // Taken once and stored in the snapshot, next to the duration and position read right
        // after it.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Without command 16, duration and content duration use the sentinel -9223372036854775807,
        // while position and buffered values use 0.
        long durationMs = itemAvailable ? getDurationMs() : -9223372036854775807L;
        long positionMs = itemAvailable ? getCurrentPositionMs() : 0L;
        int percent;
        if (itemAvailable) {
            checkLooper();
            long r0 = player.r0();
            long v0 = player.v0();
            // Percent of r0 over v0: an unknown r0 or v0 gives 0, a zero v0 gives 100, and
            // otherwise r0 * 100 / v0 is clamped to 0..100. For example, r0 = 30000 and v0 =
            // 120000 give 3000000 / 120000 = 25.
            if (r0 != -9223372036854775807L && v0 != -9223372036854775807L) {
                if (v0 == 0L) {
                    percent = 100;
                } else {
                    String constantsValue = Constants.a;
                    long scaled = MediaUtil.saturatingMultiply(r0, 100L);
                    // Falls back to dividing the duration first when r0 * 100 saturates.
                    percent = Constants.clamp(MediaUtil.toIntExact(scaled != Long.MAX_VALUE && scaled != Long.MIN_VALUE ? scaled / v0 : r0 / (v0 / 100L)), 0, 100);
                }
            } else {
                percent = 0;
            }
        } else {
            percent = 0;
        }
        long totalBufferedMs = itemAvailable ? q() : 0L;
        long liveOffsetMs;
        if (itemAvailable) {
            checkLooper();
            Timeline2 timeline = player.y();
            // An empty timeline (p() true) has no current window, so the live offset stays at the
            // sentinel.
            if (timeline.p()) {
                liveOffsetMs = -9223372036854775807L;
            } else {
                int index = player.a0();
                TimelineWindow window = (TimelineWindow) player.a;
                // Fills the player's shared window object (field a) for the current index and
                // reads it at once. If its f is the sentinel, the offset is the sentinel;
                // otherwise it is usToMs(window.g) - window.f - m(), for example 10000 - 4000 -
                // 5000 = 1000 when usToMs(window.g) is 10000.
                liveOffsetMs = timeline.m(index, window, 0L).f == -9223372036854775807L ? -9223372036854775807L : Constants.usToMs(window.g) - window.f - player.m();
            }
        } else {
            liveOffsetMs = -9223372036854775807L;
        }
        long contentDurationMs = itemAvailable ? K() : -9223372036854775807L;
        long contentBufferedMs = itemAvailable ? I() : 0L;
        return new PlaybackStateSnapshot(playbackState, playingAd, elapsedRealtime, durationMs, positionMs, percent, totalBufferedMs, liveOffsetMs, contentDurationMs, contentBufferedMs);
    }

    /**
     * Skips checkLooper, so any thread can read which looper the other calls must use.
     */
    @Override
    public final Looper B() {
        return wrappedPlayer.t;
    }

    @Override
    public final DeviceInfo N() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.e0;
    }

    @Override
    public final PlaybackParameters T() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.P;
    }

    @Override
    public final VideoSize Q() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.k0;
    }

    public final PlaybackAttributes getAudioStreamInfo() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.b0;
    }

    public final AvailableCommands getAvailableCommands() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.O;
    }

    public final long getCurrentPositionMs() {
        checkLooper();
        return wrappedPlayer.r0();
    }

    public final MediaItem3 getCurrentMediaItem() {
        checkLooper();
        Player player = wrappedPlayer;
        Timeline2 timeline = player.y();
        // An empty timeline yields null; otherwise the current window is filled into the player's
        // shared field a and its c is returned.
        return timeline.p() ? null : timeline.m(player.a0(), (TimelineWindow) player.a, 0L).c;
    }

    /**
     * Returns null without touching the player when command 16 is unavailable.
     */
    public final MediaItem3 getCurrentMediaItemOrNull() {
        return b0(16) ? getCurrentMediaItem() : null;
    }

    /**
     * With command 17 the player's own timeline is returned. With only 16, an empty timeline maps
     * to Timeline2.a and any other to a PlaylistController built on this wrapper. With neither,
     * the result is Timeline2.a.
     */
    public final Timeline2 getCurrentTimeline() {
        if (b0(17)) {
            return y();
        }
        if (b0(16)) {
            return y().p() ? Timeline2.a : new PlaylistController(this);
        }
        return Timeline2.a;
    }

    public final CueGroup getCurrentCues() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.j0;
    }

    public final long getDurationMs() {
        checkLooper();
        return wrappedPlayer.v0();
    }

    public final PlaybackParameters getPlaylistMetadata() {
        // Command 18 decides. The fallback K is returned without a looper check, while T()
        // performs its own.
        return b0(18) ? T() : PlaybackParameters.K;
    }

    public final PlaybackParameters getMediaMetadata() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.Q;
    }

    public final boolean isShuffleEnabled() {
        checkLooper();
        Player player = wrappedPlayer;
        player.U0();
        return player.m0.g;
    }

    public final void releaseAndStop() {
        checkLooper();
        wrappedPlayer.O0();
    }

    /**
     * Picks the following index with e(current index, repeat mode, G), then takes one of three
     * actions: -1 calls g0(), the current index re-seeks it through h0 with true, and any other
     * index seeks through h0 with false. Both h0 calls pass the sentinel position
     * -9223372036854775807.
     */
    public final void seekToNextMediaItem() {
        checkLooper();
        Player player = wrappedPlayer;
        Timeline2 y = player.y();
        int i2;
        if (y.p()) {
            // An empty timeline counts as having no following item, which leads to g0().
            i2 = -1;
        } else {
            int index = player.a0();
            player.U0();
            int repeatMode = player.F;
            // Repeat mode 1 is handled as 0 when looking up the following index.
            int effectiveRepeatMode = repeatMode == 1 ? 0 : repeatMode;
            player.U0();
            i2 = y.e(index, effectiveRepeatMode, player.G);
        }
        if (i2 == -1) {
            player.g0();
        } else if (i2 == player.a0()) {
            player.h0(player.a0(), -9223372036854775807L, true);
        } else {
            player.h0(i2, -9223372036854775807L, false);
        }
    }

    public final void previousMediaItemOrSeek() {
        checkLooper();
        wrappedPlayer.j0(6);
    }

    public final void addMediaItems(List mediaItems) {
        checkLooper();
        // Same call as addMediaItemsAt, with Integer.MAX_VALUE as the index.
        wrappedPlayer.k0(Integer.MAX_VALUE, mediaItems);
    }

    public final void addMediaItemsAt(int index, List mediaItems) {
        checkLooper();
        wrappedPlayer.k0(index, mediaItems);
    }

    public final void removeMediaItemAt(int index) {
        checkLooper();
        wrappedPlayer.D0(index, index + 1);
    }

    public final void moveMediaItems(List mediaItems, int fromIndex, int newIndex) {
        checkLooper();
        wrappedPlayer.H0(mediaItems, fromIndex, newIndex);
    }

    /**
     * Builds the state from gated reads: command 17 gates a0() and L(), which default to 0;
     * command 16 gates the current item (null), Y() and m() (0), and Z() and l() (-1). The first
     * and fourth arguments are always null.
     */
    public final PlaybackState getPlaybackState() {
        boolean itemAvailable = b0(16);
        boolean timelineAvailable = b0(17);
        return new PlaybackState(null, timelineAvailable ? a0() : 0, itemAvailable ? getCurrentMediaItem() : null, null,
                timelineAvailable ? L() : 0, itemAvailable ? Y() : 0L, itemAvailable ? m() : 0L,
                itemAvailable ? Z() : -1, itemAvailable ? l() : -1);
    }

    public final void setPlaybackSpeed(float speed) {
        checkLooper();
        Player player = wrappedPlayer;
        // Replaces the current AudioAttributes2 with one whose first value is speed and whose b is
        // kept; for example, b = 1.0 with speed 2.0 gives AudioAttributes2(2.0, 1.0).
        AudioAttributes2 b = player.b();
        player.a(new AudioAttributes2(speed, b.b));
    }

    public final void seekToMediaItem(int index) {
        checkLooper();
        // Always seeks with the sentinel position and false, like r(index, j), except that r
        // passes the caller's position.
        wrappedPlayer.h0(index, -9223372036854775807L, false);
    }
}
