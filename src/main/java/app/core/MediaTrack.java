/*
 * Media item that adds a label and an ImmutableList of items to the fields stored by MediaBase.
 */
package app.core;

import java.util.List;

public final class MediaTrack extends MediaBase {
    public final String label;
    public final ImmutableList items;

    /**
     * Fills defaults: no parent, empty label, start 0, index -1, no DRM config, domainOnly false
     * and an empty list. j and j2 go into the tsOffset and durationUs slots.
     */
    public MediaTrack(String id, long j, long j2, String url, String referer) {
        this(id, null, "", 0L, -1, -9223372036854775807L,
                null, url, referer, j, j2, false, EmptyLists.INSTANCE);
    }

    public MediaTrack(String trackId, MediaTrack parent, String label, long startUs, int index, long endUs,
                      DrmConfig drmConfig, String url, String referer, long tsOffset, long durationUs, boolean domainOnly, List items) {
        super(trackId, parent, startUs, index, endUs, drmConfig, url, referer, tsOffset, durationUs, domainOnly);
        this.label = label;
        this.items = ImmutableList.copyOf(items);
    }
}
