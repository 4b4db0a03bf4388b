/*
 * Holds one ad group's per-ad arrays, indexed by ad position: states, media items, durations in
 * microseconds and MIME types, plus the count and originalCount integers. The constructor derives
 * a parallel URI array from the media items. Equality and hashing cover the stored values.
 * nextUnresolvedIndex walks the states array forward to the next ad whose state is 0 or 1. The
 * KEY_FIELD constants are fixed string keys built once when the class loads.
 */
package app.core;

import android.net.Uri;

import java.util.Arrays;

public final class AdGroup {
    public static final String KEY_FIELD_0;
    public static final String KEY_FIELD_1;
    public static final String KEY_FIELD_10;
    public static final String KEY_FIELD_2;
    public static final String KEY_FIELD_3;
    public static final String KEY_FIELD_4;
    public static final String KEY_FIELD_5;
    public static final String KEY_FIELD_6;
    public static final String KEY_FIELD_7;
    public static final String KEY_FIELD_8;
    public static final String KEY_FIELD_9;
    public final int count;
    public final long[] durationsUs;
    public final MediaItem3[] mediaItems;
    public final String[] mimeTypes;
    public final int originalCount;
    public final int[] states;
    public final Uri[] uris;

    static {
        String str = Constants.TAG;
        // Each key is its index written in base 36, so keys 0 to 9 are the digits "0" to "9" and
        // KEY_FIELD_10 is "a".
        KEY_FIELD_0 = Integer.toString(0, 36);
        KEY_FIELD_1 = Integer.toString(1, 36);
        KEY_FIELD_2 = Integer.toString(2, 36);
        KEY_FIELD_3 = Integer.toString(3, 36);
        KEY_FIELD_4 = Integer.toString(4, 36);
        KEY_FIELD_5 = Integer.toString(5, 36);
        KEY_FIELD_6 = Integer.toString(6, 36);
        KEY_FIELD_7 = Integer.toString(7, 36);
        KEY_FIELD_8 = Integer.toString(8, 36);
        KEY_FIELD_9 = Integer.toString(9, 36);
        KEY_FIELD_10 = Integer.toString(10, 36);
    }

    /**
     * states and mediaItems must have the same length or checkArgument rejects them; every array
     * is stored as passed, without copying.
     */
    public AdGroup(int count, int originalCount, int[] states, MediaItem3[] mediaItems, long[] durationsUs, String[] mimeTypes) {
        Checks.checkArgument(states.length == mediaItems.length);
        this.count = count;
        this.originalCount = originalCount;
        this.states = states;
        this.mediaItems = mediaItems;
        this.durationsUs = durationsUs;
        this.uris = new Uri[mediaItems.length];
        for (int i = 0; i < this.uris.length; i++) {
            MediaItem3 mediaItem = mediaItems[i];
            // A null media item yields a null URI at the same index.
            this.uris[i] = mediaItem == null ? null : mediaItem.properties.uri;
        }
        this.mimeTypes = mimeTypes;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // uris is left out of the comparison because the constructor derives it from mediaItems.
        return obj != null && AdGroup.class == obj.getClass() && this.count == ((AdGroup) obj).count && this.originalCount == ((AdGroup) obj).originalCount && Arrays.equals(this.mediaItems, ((AdGroup) obj).mediaItems) && Arrays.equals(this.states, ((AdGroup) obj).states) && Arrays.equals(this.durationsUs, ((AdGroup) obj).durationsUs) && Arrays.equals(this.mimeTypes, ((AdGroup) obj).mimeTypes);
    }

    public final int hashCode() {
        return ((((Arrays.hashCode(this.durationsUs) + ((Arrays.hashCode(this.states) + ((Arrays.hashCode(this.mediaItems) + (((((this.count * 31) + this.originalCount) * 31) + ((int) 0)) * 31)) * 31)) * 31)) * 31) + ((int) 0)) * 961 + Arrays.hashCode(this.mimeTypes)) * 31;
    }

    /**
     * Returns the first index after i whose state is 0 or 1, or states.length when there is none;
     * for states {2, 0, 3, 1}, i = -1 gives 1, i = 1 gives 3 and i = 3 gives 4.
     */
    public final int nextUnresolvedIndex(int i) {
        int index = i + 1;
        while (true) {
            int[] states = this.states;
            if (index >= states.length) {
                break;
            }
            int state = states[index];
            if (state == 0 || state == 1) {
                break;
            }
            index++;
        }
        return index;
    }
}
