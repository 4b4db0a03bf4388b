/*
 * Bundles one sample's timestamp and track id with four lists. Each list is wrapped as an
 * unmodifiable view and is not copied, so later changes the caller makes to the originals still
 * show through these fields.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds a timestamp, a track id and four read-only lists. */
public final class MediaSample {
    public final long timestampUs;
    public final int trackId;
    public final List sideData;
    public final List keyFrames;
    public final List parameterSets;
    public final List extraData;

    public MediaSample(long timestampUs, int trackId, ArrayList sideData, List keyFrames, List parameterSets, List extraData) {
        this.timestampUs = timestampUs;
        this.trackId = trackId;
        // Collections.unmodifiableList throws NullPointerException on a null list, so all four
        // arguments must be non-null.
        this.sideData = Collections.unmodifiableList(sideData);
        this.keyFrames = Collections.unmodifiableList(keyFrames);
        this.parameterSets = Collections.unmodifiableList(parameterSets);
        this.extraData = Collections.unmodifiableList(extraData);
    }
}
