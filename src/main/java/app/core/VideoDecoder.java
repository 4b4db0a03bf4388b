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

/**
 * Decodes one compressed video stream onto a Surface through MediaCodec. Codec state changes
 * happen under lock, and the state only moves from IDLE to STARTED or ERROR, and finally to
 * STOPPED.
 */
public final class VideoDecoder {
  /**
   * The four-byte Annex B start code that precedes each NAL unit.
   */
  public static final byte[] NAL_START_CODE = {0, 0, 0, 1};

  // When built for audio-device tracking, these fields hold the application context, the
  // dispatch adapter, the device callback, the plug receiver, the current playback target,
  // the surround setting observer, the routed device and the audio attributes instead.
  public final Object mimeType;
  public final Object surface;
  public final Object renderListener;
  public final Object lock;

  public Object codec;
  public Object state;
  public Object renderThread;
  public Handler renderHandler;
  public boolean tunnelingEnabled;
  public Object endOfStream;

  /**
   * Queues one encoded frame without waiting for a free input buffer. It returns false when the
   * decoder is not started, when no input buffer is free, when the frame does not fit, or when the
   * codec throws. A throw also moves the decoder to ERROR, so later pushes keep failing.
   */
  public static boolean push(VideoDecoder decoder, byte[] data, long ptsUs) {
    MediaUtil.checkParameterNotNull(data, "data");
    synchronized (decoder.lock) {
      MediaCodec codec = (MediaCodec) decoder.codec;
      if (codec == null || decoder.state != DecoderState.STARTED) {
        return false;
      }
      try {
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
          ByteBuffer buffer = codec.getInputBuffer(index);
          if (buffer == null || data.length > buffer.capacity()) {
            if (buffer == null) {
              StreamParser.warn("MediaCodecDecoder", "push failed: input buffer is null");
            } else {
              StreamParser.warn(
                  "MediaCodecDecoder",
                  "push failed: frame " + data.length + " exceeds input buffer " + buffer.capacity());
            }
            // The dequeued buffer is handed back empty so the codec does not lose that input slot.
            codec.queueInputBuffer(index, 0, 0, 0, 0);
            return false;
          }
          ((Buffer) buffer).clear();
          buffer.put(data, 0, data.length);
          codec.queueInputBuffer(index, 0, data.length, ptsUs, 0);
          return true;
        }
      } catch (Throwable ex) {
        StreamParser.warn("MediaCodecDecoder", "push failed: " + ex.getMessage());
        decoder.state = DecoderState.ERROR;
      }
      return false;
    }
  }

  public VideoDecoder(
      String mimeType,
      Surface surface,
      FrameRenderedListener renderListener,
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

  /**
   * Tries every candidate decoder for the MIME type, ordered by CodecPolicy, in up to three rounds
   * with 220 ms pauses. At most two pauses occur, so the sleeps add up to 440 ms. Called from
   * prepare, this sleeps while holding lock. On success the codec is STARTED; on total failure the
   * state is ERROR and the render thread is stopped.
   */
  public boolean configure(MediaFormat format) {
    String mime = (String) mimeType;
    MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    ArraySequence infoSequence = ArrayExtensions.asSequence(codecInfos);
    FilteredSequence candidates = new FilteredSequence(infoSequence, false, new IndexedLambda(22));
    FilteredSequenceIterator iterator =
        (FilteredSequenceIterator)
            new FilteredSequence(candidates, true, new CapturedValueLambda(mime, 1)).iterator();
    List<String> allDecoders;
    if (!iterator.hasNext()) {
      allDecoders = EmptyItemList.INSTANCE;
    } else {
      String firstName = ((MediaCodecInfo) iterator.next()).getName();
      if (!iterator.hasNext()) {
        allDecoders = ListFactory.single(firstName);
      } else {
        ArrayList<String> names = new ArrayList<>();
        names.add(firstName);
        while (iterator.hasNext()) {
          names.add(((MediaCodecInfo) iterator.next()).getName());
        }
        allDecoders = names;
      }
    }
    boolean preferSoftwareFirst =
        CodecPolicy.shouldPreferSoftware(Build.VERSION.SDK_INT, mime, tunnelingEnabled, allDecoders);
    List<String> decoders;
    if (preferSoftwareFirst) {
      decoders =
          CollectionOps.sortedWith(new ComparatorLambda(0, new SortKeyLambda(3)), allDecoders);
    } else {
      ComparatorLambda byKey = new ComparatorLambda(2, new SortKeyLambda(2));
      decoders = CollectionOps.sortedWith(new ComparatorLambda(1, byKey), allDecoders);
    }
    StreamParser.info(
        "MediaCodecDecoder",
        "Codec candidates for "
            + mime
            + " ordered="
            + CollectionOps.joinToString(decoders, ",", null, null, null, 62)
            + " preferSoftwareFirst="
            + preferSoftwareFirst
            + " all="
            + CollectionOps.joinToString(allDecoders, ",", null, null, null, 62));
    // With no candidate, no rounds are tried.
    if (decoders.isEmpty()) {
      StreamParser.warn("MediaCodecDecoder", "No codec available for ".concat(mime));
      state = DecoderState.ERROR;
      return false;
    }

    for (int attempt = 0; attempt < 3; attempt++) {
      Surface outputSurface = (Surface) surface;
      // An invalid surface uses up the round without creating any codec. A surface that never
      // becomes valid fails after three rounds.
      if (!outputSurface.isValid()) {
        StreamParser.warn(
            "MediaCodecDecoder",
            "Surface is not valid before configuring " + mime + " attempt=" + (attempt + 1));
        // The last round does not sleep because nothing follows it.
        if (attempt < 2) {
          try {
            Thread.sleep(220);
          } catch (InterruptedException ex) {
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
            // One render thread is created lazily and shared across all candidates and rounds. It
            // is only quit when configure fails or on release.
            if (handler == null) {
              HandlerThread thread = new HandlerThread("castapp-frame-render");
              thread.start();
              renderThread = thread;
              handler = new Handler(thread.getLooper());
              renderHandler = handler;
            }
            // The frame-rendered listener has to be installed before start.
            candidate.setOnFrameRenderedListener(callback, handler);
          }
          candidate.start();
          // On Android 11 and later, low latency is also requested at runtime. A rejection is only
          // logged and the codec is still used.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
              Bundle params = new Bundle();
              params.putInt("low-latency", 1);
              candidate.setParameters(params);
              StreamParser.info(
                  "MediaCodecDecoder", "Runtime low-latency parameter enabled for " + decoderName);
            } catch (Throwable rejection) {
              StreamParser.warn(
                  "MediaCodecDecoder",
                  "Runtime low-latency parameter rejected by "
                      + decoderName
                      + ": "
                      + rejection.getMessage());
            }
          }
          codec = candidate;
          state = DecoderState.STARTED;
          StreamParser.info(
              "MediaCodecDecoder",
              "Configured codec " + decoderName + " for " + mime + " attempt=" + (attempt + 1));
          return true;
        } catch (Throwable ex) {
          StreamParser.warnWithCause(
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
          // Each teardown step is guarded on its own so that one throwing does not skip the rest.
          // The next decoder name is then tried.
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

    state = DecoderState.ERROR;
    renderHandler = null;
    if (renderThread != null) {
      ((HandlerThread) renderThread).quitSafely();
      renderThread = null;
    }
    return false;
  }

  /**
   * Only an IDLE decoder can be prepared. After ERROR or STOPPED this returns false, so an
   * instance is configured at most once. For AVC with at least two entries in csdBuffers, those
   * entries become csd-0 and csd-1 and csd0 is ignored.
   */
  public boolean prepare(
      int width, int height, byte[] csd0, int fps, List<byte[]> csdBuffers) {
    MediaUtil.checkParameterNotNull(csdBuffers, "csdBuffers");
    synchronized (lock) {
      if (state != DecoderState.IDLE) {
        return false;
      }
      MediaFormat format = MediaFormat.createVideoFormat((String) mimeType, width, height);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
      // Priority 0 requests realtime decoding. The operating rate is set to the frame rate.
      format.setInteger(MediaFormat.KEY_PRIORITY, 0);
      format.setInteger(MediaFormat.KEY_OPERATING_RATE, fps);
      try {
        // Vendor keys may be refused; a refusal is ignored and configuration carries on.
        format.setInteger("low-latency", 1);
      } catch (Throwable ignored) {
      }
      if (Build.VERSION.SDK_INT >= 26) {
        try {
          format.setInteger("latency", 0);
        } catch (Throwable ignored) {
        }
      }
      if (((String) mimeType).equals("video/avc") && csdBuffers.size() >= 2) {
        format.setByteBuffer("csd-0", ByteBuffer.wrap(DeviceNames.withNalStartCode(csdBuffers.get(0))));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(DeviceNames.withNalStartCode(csdBuffers.get(1))));
      } else {
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
      }
      return configure(format);
    }
  }

  /**
   * Locked wrapper around drain. It yields (0, 0) when there is no codec, when not started, or
   * when drain throws. Unlike push, a failure here leaves the state unchanged.
   */
  public DecodeResult drainLatest(
      long timeoutUs, Transform2 ptsTransform) {
    synchronized (lock) {
      if (codec == null) {
        return new DecodeResult(0, 0);
      }
      if (state != DecoderState.STARTED) {
        return new DecodeResult(0, 0);
      }
      try {
        return drain(timeoutUs, ptsTransform);
      } catch (Throwable ex) {
        StreamParser.warn("MediaCodecDecoder", "drainLatest failed: " + ex.getMessage());
        return new DecodeResult(0, 0);
      }
    }
  }

  /**
   * Waits up to timeoutUs only for the first output buffer, then polls without waiting. It holds
   * no lock itself; drainLatest calls it under lock. For example, with three buffers ready, two
   * are released unrendered and one is rendered, giving (1, 2). Any negative status, such as a
   * format change, ends the loop.
   */
  public DecodeResult drain(
      long timeoutUs, Transform2 ptsTransform) {
    MediaCodec codec = (MediaCodec) this.codec;
    if (codec == null) {
      return new DecodeResult(0, 0);
    }
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    int rendered = 0;
    int dropped = 0;
    int status = codec.dequeueOutputBuffer(info, timeoutUs);
    int heldOutputIndex = -1;
    int heldOutputFlags = 0;
    long heldOutputPtsUs = 0;
    // Only the newest available output buffer is rendered; older ones are dropped.
    while (status >= 0) {
      if (heldOutputIndex >= 0) {
        codec.releaseOutputBuffer(heldOutputIndex, false);
        dropped++;
      }
      heldOutputIndex = status;
      heldOutputFlags = info.flags;
      heldOutputPtsUs = info.presentationTimeUs;
      status = codec.dequeueOutputBuffer(info, 0);
    }
    if (heldOutputIndex >= 0) {
      // The transform turns the kept buffer's microsecond timestamp into a render time in
      // nanoseconds. A null transform or a null result renders the buffer immediately.
      Long absoluteNs = ptsTransform != null ? (Long) ptsTransform.apply(heldOutputPtsUs) : null;
      if (absoluteNs == null) {
        codec.releaseOutputBuffer(heldOutputIndex, true);
      } else {
        codec.releaseOutputBuffer(heldOutputIndex, absoluteNs.longValue());
      }
      rendered++;
      // The end-of-stream flag is taken from the kept, newest buffer.
      if ((heldOutputFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        ((AtomicBoolean) endOfStream).set(true);
      }
    }
    return new DecodeResult(rendered, dropped);
  }

  /**
   * Returns early when the target equals the stored one. It must run on the playback engine's
   * looper, or the state check fails. Nothing further happens when the engine has no current
   * target yet or already holds this one.
   */
  public void updatePlaybackTarget(PlaybackTarget playbackTarget) {
    if (!tunnelingEnabled || playbackTarget.equals(codec)) {
      return;
    }
    // The new target is stored before the looper check runs.
    codec = playbackTarget;
    PlaybackEngine playbackEngine = (PlaybackEngine) ((DispatchAdapter) surface).target;
    Looper workOnlyLooper = Looper.myLooper();
    Checks.checkState(
        "Current looper ("
            + (workOnlyLooper == null ? "null" : workOnlyLooper.getThread().getName())
            + ") is not the playback looper ("
            + (playbackEngine.playbackLooper == null
                ? "null"
                : playbackEngine.playbackLooper.getThread().getName())
            + ")",
        playbackEngine.playbackLooper == workOnlyLooper);
    PlaybackTarget currentTarget = playbackEngine.currentTarget;
    if (currentTarget == null || playbackTarget.equals(currentTarget)) {
      return;
    }
    playbackEngine.currentTarget = playbackTarget;

    MediaItemBuilder itemBuilder = playbackEngine.itemBuilder;
    if (itemBuilder != null) {
      PlaybackParameters2 playbackParameters;
      AudioRenderer audioRenderer = (AudioRenderer) itemBuilder.value;
      // The renderer's playback parameters are read under that renderer's lock.
      synchronized (audioRenderer.lock) {
        playbackParameters = audioRenderer.playbackParameters;
      }
      if (playbackParameters != null) {
        playbackParameters.notifyChanged();
      }
    }
  }

  /**
   * Does nothing when the device equals the routed one, with null-safe comparison. A null device
   * clears the routing before a new target is built.
   */
  public void setAudioDevice(AudioDeviceInfo audioDeviceInfo) {
    MediaItemBuilder routedDevice = (MediaItemBuilder) renderThread;
    if (Objects.equals(
        audioDeviceInfo,
        routedDevice == null ? null : (AudioDeviceInfo) routedDevice.value)) {
      return;
    }
    MediaItemBuilder newRoutedDevice =
        audioDeviceInfo == null ? null : new MediaItemBuilder(audioDeviceInfo);
    renderThread = newRoutedDevice;
    updatePlaybackTarget(
        PlaybackTarget.create((Context) mimeType, (PlaybackAttributes) endOfStream, newRoutedDevice));
  }

  /**
   * Stop and release failures are only logged. Every path ends in STOPPED with the render thread
   * quit, so the instance cannot be prepared again.
   */
  public void release() {
    synchronized (lock) {
      MediaCodec codec = (MediaCodec) this.codec;
      if (codec != null) {
        try {
          codec.stop();
        } catch (Throwable ex) {
          StreamParser.warnWithCause(
              "MediaCodecDecoder", "stop: " + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
        try {
          codec.release();
        } catch (Throwable ex) {
          StreamParser.warnWithCause(
              "MediaCodecDecoder", "release: " + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
        this.codec = null;
        renderHandler = null;
        if (renderThread != null) {
          ((HandlerThread) renderThread).quitSafely();
          renderThread = null;
        }
        state = DecoderState.STOPPED;
        StreamParser.info(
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

  /**
   * Builds the audio-device tracking form. Callbacks run on the calling thread's looper, or on the
   * main looper if that thread has none.
   */
  public VideoDecoder(
      Context context,
      DispatchAdapter dispatchAdapter,
      PlaybackAttributes attributes,
      MediaItemBuilder routedDevice) {
    // Keeping the application context avoids holding a shorter-lived context.
    this.mimeType = context.getApplicationContext();
    this.surface = dispatchAdapter;
    this.endOfStream = attributes;
    this.renderThread = routedDevice;
    Looper looper = Looper.myLooper();
    Looper handlerLooper = looper == null ? Looper.getMainLooper() : looper;
    Handler handler = new Handler(handlerLooper, null);
    this.renderHandler = handler;
    renderListener = new DeviceCallback(this);
    lock = new HdmiPlugReceiver(0, this);
    String manufacturer = Build.MANUFACTURER;
    Uri uri;
    // The surround-setting observer exists only for the two listed manufacturers; for others state
    // stays null.
    if (!manufacturer.equals("Amazon") && !manufacturer.equals("Xiaomi")) {
      uri = null;
    } else {
      uri = Settings.Global.getUriFor("external_surround_sound_enabled");
    }
    state =
        uri != null
            ? new SurroundSettingObserver(
                this, handler, ((Context) this.mimeType).getContentResolver(), uri)
            : null;
  }
}
