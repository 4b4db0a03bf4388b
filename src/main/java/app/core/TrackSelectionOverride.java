/*
 * Pairs a TrackGroupKey with an immutable list of selected track indices, checked against the
 * group's length, and compares both fields for equality.
 */
package app.core;

import java.util.Collections;
import java.util.List;

public final class TrackSelectionOverride {

    public static final String FIELD_TRACK_GROUP;
    public static final String FIELD_TRACKS;
    public final TrackGroupKey trackGroup;
    public final ImmutableList trackIndices;

    static {
        // Makes sure Constants is initialized first.
        String str = Constants.LABEL;
        // The field keys are the base-36 strings of 0 and 1, that is "0" and "1".
        FIELD_TRACK_GROUP = Integer.toString(0, 36);
        FIELD_TRACKS = Integer.toString(1, 36);
    }

    public TrackSelectionOverride(TrackGroupKey mediaTrackGroup, List list) {
        // An empty list is allowed; otherwise each index must lie in 0 to length - 1, e.g. length
        // 3 accepts [0, 2] but rejects [3] or [-1]. Non-Integer elements cause ClassCastException.
        if (!list.isEmpty() && (((Integer) Collections.min(list)).intValue() < 0 || ((Integer) Collections.max(list)).intValue() >= mediaTrackGroup.length)) {
            throw new IndexOutOfBoundsException();
        }
        this.trackGroup = mediaTrackGroup;
        this.trackIndices = ImmutableList.copyOf(list);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z = true;
        if (this == obj) {
            return true;
        }
        if (obj == null || TrackSelectionOverride.class != obj.getClass()) {
            return false;
        }
        TrackSelectionOverride trackSelectionOverride = (TrackSelectionOverride) obj;
        if (!this.trackGroup.equals(trackSelectionOverride.trackGroup) || !this.trackIndices.equals(trackSelectionOverride.trackIndices)) {
            z = false;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal overrides hash equally.
        return this.trackIndices.hashCode() * 31 + this.trackGroup.hashCode();
    }
}
