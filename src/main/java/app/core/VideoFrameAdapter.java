package app.core;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;

/** A helper class to do common operations on VideoFrames. */
public abstract class VideoFrameAdapter {
  /**
   * Crops and scales the frame according to the adaptation parameters and passes the result to
   * the target, unless the parameters say the frame is to be dropped.
   */
  public static void deliverAdaptedFrame(
      VideoProcessor target,
      VideoFrame frame,
      VideoProcessor.FrameAdaptationParameters adaptParams) {
    VideoFrame adaptedFrame = adaptFrame(frame, adaptParams);
    // Null means the frame was dropped.
    if (adaptedFrame == null) {
      return;
    }

    // The target gets the adapted frame and it is released right after, so a target keeping it
    // must retain it.
    target.onFrameCaptured(adaptedFrame);
    // Release the temporary resources.
    adaptedFrame.release();
  }

  public static VideoFrame adaptFrame(
      VideoFrame frame, VideoProcessor.FrameAdaptationParameters adaptParams) {
    if (adaptParams.drop) {
      return null;
    }

    // cropAndScale yields a new buffer. The source frame is not released here and stays owned by
    // the caller.
    VideoFrame.Buffer adaptedBuffer =
        frame.getBuffer()
            .cropAndScale(
                adaptParams.cropX,
                adaptParams.cropY,
                adaptParams.cropWidth,
                adaptParams.cropHeight,
                adaptParams.scaleWidth,
                adaptParams.scaleHeight);
    // The rotation comes from the source frame, but the timestamp comes from adaptParams.
    return new VideoFrame(adaptedBuffer, frame.getRotation(), adaptParams.timestampNs);
  }
}
