/*
 * Immutable track descriptor holding an id, two Format2 values and an index/count pair. It is
 * checked on construction and compared by value.
 */
package app.core;

import android.text.TextUtils;

public final class TrackSpec {
    public final String id;
    public final Format2 format;
    public final Format2 extra;
    public final int index;
    public final int count;

    public TrackSpec(String id, Format2 format, Format2 extra, int index, int count) {
        // At most one of index and count may be nonzero.
        Preconditions.checkArgument((index == 0) || (count == 0));
        // A null or empty id fails with IllegalArgumentException.
        if (!TextUtils.isEmpty(id)) {
            this.id = id;
            // throw null raises NullPointerException, so both format and extra are required.
            if (format == null) {
                throw null;
            }
            this.format = format;
            if (extra != null) {
                this.extra = extra;
                this.index = index;
                this.count = count;
                return;
            } else {
                throw null;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Needs exactly the same runtime class, not merely a compatible type.
        if ((obj == null) || TrackSpec.class != obj.getClass()) {
            return false;
        }
        TrackSpec trackSpec = (TrackSpec) obj;
        if ((this.index != trackSpec.index) || (this.count != trackSpec.count) || !this.id.equals(trackSpec.id) || !this.format.equals(trackSpec.format) || !this.extra.equals(trackSpec.extra)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Example: index 0 and count 2 give (527*31+2)*31 = 506509 before the id and the two
        // formats are mixed in.
        int hashPrime = (((this.index + 527) * 31) + this.count) * 31;
        return this.extra.hashCode() + ((this.format.hashCode() + Outlines.combineHash(this.id, hashPrime, 31)) * 31);
    }
}
