/*
 * Reads each choice's media3 Format from its track group and compares by height, then bitrate;
 * kind is stored but compare never reads it.
 */
package app.core;

import java.util.Comparator;

import shared.TrackChoice;

/**
 * Kind 4 orders video track choices best first: by height, then by bitrate, both descending.
 */
public final class SortComparators implements Comparator {
    public final int kind;

    public SortComparators(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        TrackChoice a = (TrackChoice) left;
        TrackChoice b = (TrackChoice) right;
        androidx.media3.common.Format first = a.group.getTrackFormat(a.trackIndex);
        androidx.media3.common.Format second = b.group.getTrackFormat(b.trackIndex);
        // Arguments are swapped for descending order: heights 1080 and 720 give -1, so the 1080
        // track sorts first.
        int byHeight = Integer.compare(second.height, first.height);
        return byHeight != 0 ? byHeight : Integer.compare(second.bitrate, first.bitrate);
    }
}
