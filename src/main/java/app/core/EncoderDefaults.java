/*
 * Gives static fallback behaviour for a WebRTC VideoEncoder: no bitrate adjustment, fixed encoder
 * info, no resolution limits and support always reported. Rate control is forwarded to the
 * encoder's setRateAllocation.
 */
package app.core;

import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;

public abstract class EncoderDefaults {
    public static long getBitrateAdjustment(VideoEncoder encoder, long targetBitrateBps) {
        return 0L;
    }

    public static VideoEncoder.EncoderInfo getEncoderInfo(VideoEncoder encoder) {
        return new VideoEncoder.EncoderInfo(1, false);
    }

    public static VideoEncoder.ResolutionBitrateLimits[] getResolutionBitrateLimits(VideoEncoder encoder) {
        return new VideoEncoder.ResolutionBitrateLimits[0];
    }

    public static boolean isSupported(VideoEncoder encoder) {
        return true;
    }

    public static VideoCodecStatus applyRateControl(VideoEncoder encoder, VideoEncoder.RateControlParameters rcParameters) {
        // The fractional framerate is rounded up, so 29.97 fps is passed as 30 rather than
        // truncated to 29.
        int framerate = (int) Math.ceil(rcParameters.framerateFps);
        VideoCodecStatus result = encoder.setRateAllocation(rcParameters.bitrate, framerate);
        return result;
    }
}
