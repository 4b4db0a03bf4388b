/*
 * ID3 frame with id "MLLT" holding reference spacing in MPEG frames, bytes and milliseconds, plus
 * per-reference deviation arrays for bytes and milliseconds. Equality compares the three counts
 * and both arrays element by element. The arrays are kept as passed, not copied here.
 */
package app.core;

import java.util.Arrays;

public final class MpegLookupTableFrame extends Id3Frame {
    public final int bytesBetweenReference;
    public final int[] bytesDeviations;
    public final int millisecondsBetweenReference;
    public final int[] millisecondsDeviations;
    public final int mpegFramesBetweenReference;

    public MpegLookupTableFrame(int mpegFramesBetweenReference, int bytesBetweenReference, int millisecondsBetweenReference, int[] bytesDeviations, int[] millisecondsDeviations) {
        // Fixes the frame id to "MLLT" for every instance.
        super("MLLT");
        this.mpegFramesBetweenReference = mpegFramesBetweenReference;
        this.bytesBetweenReference = bytesBetweenReference;
        this.millisecondsBetweenReference = millisecondsBetweenReference;
        this.bytesDeviations = bytesDeviations;
        this.millisecondsDeviations = millisecondsDeviations;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass, so a subclass instance never equals an instance of this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MpegLookupTableFrame mpegLookupTableFrame = (MpegLookupTableFrame) obj;
        return this.mpegFramesBetweenReference == mpegLookupTableFrame.mpegFramesBetweenReference && this.bytesBetweenReference == mpegLookupTableFrame.bytesBetweenReference && this.millisecondsBetweenReference == mpegLookupTableFrame.millisecondsBetweenReference && Arrays.equals(this.bytesDeviations, mpegLookupTableFrame.bytesDeviations) && Arrays.equals(this.millisecondsDeviations, mpegLookupTableFrame.millisecondsDeviations);
    }

    public final int hashCode() {
        // Starts from 527, which is 17 * 31, then folds in the three counts, the bytes array and
        // the milliseconds array, each step times 31.
        return Arrays.hashCode(this.millisecondsDeviations) + ((Arrays.hashCode(this.bytesDeviations) + ((((((this.mpegFramesBetweenReference + 527) * 31) + this.bytesBetweenReference) * 31) + this.millisecondsBetweenReference) * 31)) * 31);
    }
}
