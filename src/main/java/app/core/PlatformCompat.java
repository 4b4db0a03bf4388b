/*
 * Static one-line wrappers around Android media, surface and TLS APIs, so callers reach those
 * constructors and setters through plain static methods. Several of them, such as
 * PerformancePoint, setAllowedCapturePolicy, setOffloadedPlayback and SSLSockets, exist only on
 * newer platform releases, so calls belong behind an SDK level check.
 */
package app.core;

import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.session.MediaSession;
import android.net.ssl.SSLSockets;
import android.os.Bundle;
import android.view.SurfaceControl;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import javax.net.ssl.SSLSocket;

public abstract class PlatformCompat {
    /**
     * Fixed point of 1280 by 720 at 60 frames per second.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createDefaultPerformancePoint() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static MediaSession createMediaSession(MediaPlaybackActivity context, String str, Bundle sessionInfo) {
        return new MediaSession(context, str, sessionInfo);
    }

    public static SurfaceControl.Transaction createSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void doNothing() {
    }

    public static void setCapturePolicy(AudioAttributes.Builder builder, int policy) {
        builder.setAllowedCapturePolicy(policy);
    }

    public static void setOffloadedPlayback(AudioTrack.Builder builder, boolean offload) {
        builder.setOffloadedPlayback(offload);
    }

    /**
     * Session tickets are always switched on, never off; SSLSockets throws
     * IllegalArgumentException for sockets not supplied by the platform provider.
     */
    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }
}
