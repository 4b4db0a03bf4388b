package shared;

import androidx.media3.common.Tracks;

/** One selectable track on the options panel: its group, its index in the group and its label. */
public final class TrackChoice {
    public final Tracks.Group group;
    public final int trackIndex;
    public final String label;

    public TrackChoice(Tracks.Group group, int trackIndex, String label) {
        this.group = group;
        this.trackIndex = trackIndex;
        this.label = label;
    }
}
