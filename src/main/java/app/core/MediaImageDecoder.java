/*
 * Decodes compressed image samples into bitmaps, working as a buffered decoder with one input
 * buffer and one output buffer. decode requires the input data to be backed by an array starting
 * at offset zero. It chooses a maximum decoded size from cropSize, or from the activity's display
 * size scaled by the format's tile counts. It then stores the bitmap and the input timestamp in
 * the output frame. Failures are returned as ServerException, not thrown.
 */
package app.core;

import android.graphics.Point;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MediaImageDecoder extends BufferedDecoder {
    public final MediaPlaybackActivity activity;
    public final int cropSize;

    public MediaImageDecoder(MediaPlaybackActivity mediaPlaybackActivity) {
        // The single-element arrays limit the pools to one input buffer and one output buffer in
        // flight.
        super(new DecoderBufferRead[1], new PooledBitmapFrame[1]);
        this.activity = mediaPlaybackActivity;
        // cropSize is fixed at -1 here, so decode always derives the limit itself.
        this.cropSize = -1;
    }

    @Override
    public final DecoderBufferRead createInputBuffer() {
        return new DecoderBufferRead(1);
    }

    @Override
    public final BaseTimedTask createOutputBuffer() {
        return new PooledBitmapFrame(this);
    }

    @Override
    public final HttpError createUnexpectedDecodeException(Throwable th) {
        return new ServerException("Unexpected decode error", th);
    }

    @Override
    public final HttpError decode(DecoderBufferRead decoderBufferRead, BaseTimedTask baseTimedTask, boolean reset) {
        PooledBitmapFrame pooledBitmapFrame = (PooledBitmapFrame) baseTimedTask;
        ByteBuffer byteBuffer = decoderBufferRead.data;
        // The decoder receives the backing array from index 0 with length remaining(), which is
        // why an array must exist and have no offset.
        Preconditions.checkState(byteBuffer.hasArray());
        Preconditions.checkArgument(byteBuffer.arrayOffset() == 0);
        try {
            int maxSize = this.cropSize;
            if (maxSize == -1) {
                MediaPlaybackActivity mediaPlaybackActivity = this.activity;
                if (mediaPlaybackActivity != null) {
                    // Bound the decoded size by the display size, scaled up for tiled images
                    Point displaySize = Constants.getDisplaySize(mediaPlaybackActivity);
                    int width = displaySize.x;
                    int height = displaySize.y;
                    Format2 format2 = decoderBufferRead.format;
                    if (format2 != null) {
                        int tilesAcross = format2.tileCountHorizontal;
                        if (tilesAcross != -1) {
                            width *= tilesAcross;
                        }
                        int tilesDown = format2.tileCountVertical;
                        if (tilesDown != -1) {
                            height *= tilesDown;
                        }
                    }
                    // Example: a 1920x1080 display with 2 tiles across gives width 3840, so the
                    // limit is 3840*2-1 = 7679.
                    maxSize = Math.max(width, height) * 2 - 1;
                } else {
                    // Without an activity, a fixed limit of 4096 is used.
                    maxSize = 4096;
                }
            }
            pooledBitmapFrame.bitmap = AtomicUpdaterBase.decodeBitmap(byteBuffer.array(), byteBuffer.remaining(), maxSize);
        } catch (DecodeException e) {
            return new ServerException("Could not decode image data with BitmapFactory.", e);
        } catch (IOException e2) {
            return new ServerException(e2);
        }
        // The timestamp is copied only after a successful decode; error paths return earlier.
        pooledBitmapFrame.timeUs = decoderBufferRead.timeUs;
        // A null return signals success to the base decoder.
        return null;
    }
}
