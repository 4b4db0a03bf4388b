/*
 * Drives an Android MediaCodec that decodes compressed video onto a Surface with low-latency
 * settings. prepare builds the format with its codec-specific data and hands it to configure,
 * which orders the matching decoders, retries, and starts the first that works. push then feeds
 * one frame per call, drainLatest renders only the newest decoded frame, and release frees the
 * codec and render thread. Every public call except configure and drain holds lock. State moves
 * from IDLE to STARTED or ERROR and then STOPPED, and prepare accepts only IDLE.
 */
package app.core;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function1;

public final class VideoDecoder {
  /**
   * Start code put in front of each AVC codec-specific buffer in prepare.
   */
  public static final byte[] NAL_START_CODE = {0, 0, 0, 1};

  // When built for audio-device tracking, these fields hold the application context, the
  // dispatch adapter, the device callback, the plug receiver, the current playback target,
  // the surround setting observer, the routed device and the audio attributes instead.
  public final Object mimeType;
  public final Object surface;
  public final Object renderListener;
  /**
   * Guards codec, state and the render thread across push, prepare, drainLatest and release.
   */
  public final Object lock;

  public Object codec;
  public Object state;
  public Object renderThread;
  /**
   * Created lazily for the frame-render listener and reused across decoder attempts; cleared when
   * configure fails and on release.
   */
  public Handler renderHandler;
  public boolean tunnelingEnabled;
  /**
   * Set once a rendered output buffer carries the end-of-stream flag.
   */
  public Object endOfStream;

  /** The unit itself when it starts with NAL_START_CODE, else the unit behind one. */
  public static byte[] withNalStartCode(byte[] unit) {
    // Example: a 10-byte unit without the prefix becomes 14 bytes starting 0,0,0,1; a three-byte
    // 0,0,1 prefix is not recognised and still gets all four bytes.
    if (unit.length >= 4 && unit[0] == 0 && unit[1] == 0 && unit[2] == 0 && unit[3] == 1) {
      return unit;
    }
    byte[] out = new byte[unit.length + 4];
    System.arraycopy(NAL_START_CODE, 0, out, 0, 4);
    System.arraycopy(unit, 0, out, 4, unit.length);
    return out;
  }

  public static boolean push(VideoDecoder decoder, byte[] data, long ptsUs) {
    MediaUtil.checkParameterNotNull(data, "data");
    synchronized (decoder.lock) {
      MediaCodec codec = (MediaCodec) decoder.codec;
      if (codec == null || decoder.state != DecoderState.STARTED) {
        return false;
      }
      try {
        // With a zero timeout, when no input buffer is free the frame is not queued and false
        // comes back; retrying is left to the caller.
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
          ByteBuffer buffer = codec.getInputBuffer(index);
          if (buffer == null || data.length > buffer.capacity()) {
            if (buffer == null) {
              AppLogger.warn("MediaCodecDecoder", "push failed: input buffer is null");
            } else {
              AppLogger.warn(
                  "MediaCodecDecoder",
                  "push failed: frame " + data.length + " exceeds input buffer " + buffer.capacity());
            }
            // The dequeued buffer is queued back empty, so its slot returns to the codec instead
            // of staying held.
            codec.queueInputBuffer(index, 0, 0, 0, 0);
            return false;
          }
          ((Buffer) buffer).clear();
          // The clear() above resets the position to zero, so the frame is written from the start
          // of the buffer.
          buffer.put(data, 0, data.length);
          codec.queueInputBuffer(index, 0, data.length, ptsUs, 0);
          return true;
        }
      } catch (Throwable ex) {
        AppLogger.warn("MediaCodecDecoder", "push failed: " + ex.getMessage());
        // After a codec exception the state is ERROR, so push and drainLatest do nothing until
        // release.
        decoder.state = DecoderState.ERROR;
      }
      return false;
    }
  }

  public VideoDecoder(
      String mimeType,
      Surface surface,
      SuspendFunction renderListener,
      boolean tunnelingEnabled) {
    this.mimeType = mimeType;
    this.surface = surface;
    this.renderListener = renderListener;
    this.tunnelingEnabled = tunnelingEnabled;
    lock = new Object();
    state = DecoderState.IDLE;
    new AtomicBoolean(false);
    endOfStream = new AtomicBoolean(false);
  }

  public boolean configure(MediaFormat format) {
    String mime = (String) mimeType;
    MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    // Decoders (not encoders) that list the MIME type, compared case-insensitively.
    List<String> allDecoders = new ArrayList<>();
    for (MediaCodecInfo info : codecInfos) {
      if (info.isEncoder()) {
        continue;
      }
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase(mime)) {
          allDecoders.add(info.getName());
          break;
        }
      }
    }
    // CodecPolicy decides whether software or hardware decoders go first, from the SDK level, MIME
    // type, tunneling flag and candidate names.
    boolean preferSoftwareFirst =
        CodecPolicy.shouldPreferSoftware(Build.VERSION.SDK_INT, mime, tunnelingEnabled, allDecoders);
    // A stable sort by software/hardware keeps the platform order within each group.
    List<String> decoders = new ArrayList<>(allDecoders);
    // The sort key is isSoftware != preferSoftwareFirst, and false sorts first; with
    // preferSoftwareFirst true, a software decoder (key false) precedes a hardware one (key true).
    decoders.sort((left, right) -> Boolean.compare(
        CodecPolicy.isSoftware(left) != preferSoftwareFirst, CodecPolicy.isSoftware(right) != preferSoftwareFirst));
    AppLogger.info(
        "MediaCodecDecoder",
        "Codec candidates for "
            + mime
            + " ordered="
            + String.join(",", decoders)
            + " preferSoftwareFirst="
            + preferSoftwareFirst
            + " all="
            + String.join(",", allDecoders));
    // With no candidate the state becomes ERROR at once, with no retries.
    if (decoders.isEmpty()) {
      AppLogger.warn("MediaCodecDecoder", "No codec available for ".concat(mime));
      state = DecoderState.ERROR;
      return false;
    }

    // Up to three passes, each trying every decoder in order; the first that configures and starts
    // wins. The worst case adds two 220 ms pauses, 440 ms, all while prepare holds lock.
    for (int attempt = 0; attempt < 3; attempt++) {
      Surface outputSurface = (Surface) surface;
      if (!outputSurface.isValid()) {
        AppLogger.warn(
            "MediaCodecDecoder",
            "Surface is not valid before configuring " + mime + " attempt=" + (attempt + 1));
        if (attempt < 2) {
          try {
            Thread.sleep(220);
          } catch (InterruptedException ex) {
            // Restoring the interrupt flag keeps the loop going, but each later Thread.sleep then
            // throws at once, so the remaining pauses are skipped.
            Thread.currentThread().interrupt();
          }
        }
        continue;
      }
      for (String decoderName : decoders) {
        MediaCodec candidate = null;
        try {
          candidate = MediaCodec.createByCodecName(decoderName);
          candidate.configure(format, outputSurface, null, 0);
          if (renderListener != null) {
            FrameRenderCallback callback = new FrameRenderCallback(this);
            Handler handler = renderHandler;
            if (handler == null) {
              HandlerThread thread = new HandlerThread("castapp-frame-render");
              thread.start();
              renderThread = thread;
              handler = new Handler(thread.getLooper());
              renderHandler = handler;
            }
            candidate.setOnFrameRenderedListener(callback, handler);
          }
          candidate.start();
          // Low latency is also requested after start on Android 11 and above; a rejection is only
          // logged and does not fail the candidate.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
              Bundle params = new Bundle();
              params.putInt("low-latency", 1);
              candidate.setParameters(params);
              AppLogger.info(
                  "MediaCodecDecoder", "Runtime low-latency parameter enabled for " + decoderName);
            } catch (Throwable rejection) {
              AppLogger.warn(
                  "MediaCodecDecoder",
                  "Runtime low-latency parameter rejected by "
                      + decoderName
                      + ": "
                      + rejection.getMessage());
            }
          }
          codec = candidate;
          state = DecoderState.STARTED;
          AppLogger.info(
              "MediaCodecDecoder",
              "Configured codec " + decoderName + " for " + mime + " attempt=" + (attempt + 1));
          return true;
        } catch (Throwable ex) {
          AppLogger.warnWithCause(
              "MediaCodecDecoder",
              "Failed to configure "
                  + mime
                  + " codec="
                  + decoderName
                  + " attempt="
                  + (attempt + 1)
                  + ": "
                  + ex.getClass().getSimpleName()
                  + ": "
                  + ex.getMessage(),
              ex);
          // Stop, reset and release each get their own try, so one failure does not skip the next
          // cleanup step.
          if (candidate != null) {
            try {
              candidate.stop();
            } catch (Throwable ignored) {
            }
            try {
              candidate.reset();
            } catch (Throwable ignored) {
            }
            try {
              candidate.release();
            } catch (Throwable ignored) {
            }
          }
        }
      }
      if (attempt < 2) {
        try {
          Thread.sleep(220);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
    }

    // All passes failed: the state becomes ERROR and the render thread is stopped so it does not
    // outlive the failed configure.
    state = DecoderState.ERROR;
    renderHandler = null;
    if (renderThread != null) {
      ((HandlerThread) renderThread).quitSafely();
      renderThread = null;
    }
    return false;
  }

  public boolean prepare(
      int width, int height, byte[] csd0, int fps, List<byte[]> csdBuffers) {
    MediaUtil.checkParameterNotNull(csdBuffers, "csdBuffers");
    synchronized (lock) {
      // A second prepare after success, failure or release returns false without touching the
      // codec.
      if (state != DecoderState.IDLE) {
        return false;
      }
      MediaFormat format = MediaFormat.createVideoFormat((String) mimeType, width, height);
      // Frame rate and operating rate both use fps; priority 0 requests real-time decoding.
      format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
      format.setInteger(MediaFormat.KEY_PRIORITY, 0);
      format.setInteger(MediaFormat.KEY_OPERATING_RATE, fps);
      // Each extra latency key gets its own try so a failure does not stop configuration; latency
      // is added only from API 26.
      try {
        format.setInteger("low-latency", 1);
      } catch (Throwable ignored) {
      }
      if (Build.VERSION.SDK_INT >= 26) {
        try {
          format.setInteger("latency", 0);
        } catch (Throwable ignored) {
        }
      }
      // AVC with at least two CSD buffers uses the first two as csd-0 and csd-1, each given a
      // start code; otherwise csd0 alone becomes csd-0 and csdBuffers is ignored.
      if (((String) mimeType).equals("video/avc") && csdBuffers.size() >= 2) {
        format.setByteBuffer("csd-0", ByteBuffer.wrap(withNalStartCode(csdBuffers.get(0))));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(withNalStartCode(csdBuffers.get(1))));
      } else {
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
      }
      return configure(format);
    }
  }

  public DecodeResult drainLatest(
      long timeoutUs, Function1 ptsTransform) {
    synchronized (lock) {
      // An unconfigured, unstarted or failing decoder reports 0 rendered and 0 dropped; unlike
      // push, an exception here leaves the state unchanged.
      if (codec == null) {
        return new DecodeResult(0, 0);
      }
      if (state != DecoderState.STARTED) {
        return new DecodeResult(0, 0);
      }
      try {
        return drain(timeoutUs, ptsTransform);
      } catch (Throwable ex) {
        AppLogger.warn("MediaCodecDecoder", "drainLatest failed: " + ex.getMessage());
        return new DecodeResult(0, 0);
      }
    }
  }

  public DecodeResult drain(
      long timeoutUs, Function1 ptsTransform) {
    MediaCodec codec = (MediaCodec) this.codec;
    if (codec == null) {
      return new DecodeResult(0, 0);
    }
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    int rendered = 0;
    int dropped = 0;
    // Only the first dequeue waits, up to timeoutUs; later dequeues poll with zero timeout.
    int status = codec.dequeueOutputBuffer(info, timeoutUs);
    int heldOutputIndex = -1;
    int heldOutputFlags = 0;
    long heldOutputPtsUs = 0;
    // Only the newest available output buffer is rendered; older ones are dropped.
    while (status >= 0) {
      // Example: with buffers A, B and C ready, A is released unrendered when B arrives and B when
      // C does, then C is rendered, giving 1 rendered and 2 dropped.
      if (heldOutputIndex >= 0) {
        codec.releaseOutputBuffer(heldOutputIndex, false);
        dropped++;
      }
      heldOutputIndex = status;
      heldOutputFlags = info.flags;
      heldOutputPtsUs = info.presentationTimeUs;
      // Any negative status, including format or buffer change notices, ends the collection.
      status = codec.dequeueOutputBuffer(info, 0);
    }
    if (heldOutputIndex >= 0) {
      // The transform receives the frame time in microseconds. With no transform, or a null result
      // from it, the frame renders at once; otherwise it is released for rendering at that
      // nanosecond timestamp.
      Long absoluteNs = ptsTransform != null ? (Long) ptsTransform.invoke(heldOutputPtsUs) : null;
      if (absoluteNs == null) {
        codec.releaseOutputBuffer(heldOutputIndex, true);
      } else {
        codec.releaseOutputBuffer(heldOutputIndex, absoluteNs.longValue());
      }
      rendered++;
      if ((heldOutputFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        ((AtomicBoolean) endOfStream).set(true);
      }
    }
    return new DecodeResult(rendered, dropped);
  }

  public void release() {
    synchronized (lock) {
      MediaCodec codec = (MediaCodec) this.codec;
      // Both branches end with state STOPPED and no render thread, so a second release only
      // repeats the cleanup.
      if (codec != null) {
        try {
          // Stop and release have separate tries, so release still runs when stop throws.
          codec.stop();
        } catch (Throwable ex) {
          AppLogger.warnWithCause(
              "MediaCodecDecoder", "stop: " + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
        try {
          codec.release();
        } catch (Throwable ex) {
          AppLogger.warnWithCause(
              "MediaCodecDecoder", "release: " + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
        this.codec = null;
        renderHandler = null;
        if (renderThread != null) {
          ((HandlerThread) renderThread).quitSafely();
          renderThread = null;
        }
        state = DecoderState.STOPPED;
        AppLogger.info(
            "MediaCodecDecoder", "Decoder stopped and released for ".concat((String) mimeType));
      } else {
        state = DecoderState.STOPPED;
        renderHandler = null;
        if (renderThread != null) {
          ((HandlerThread) renderThread).quitSafely();
          renderThread = null;
        }
      }
    }
  }
}
