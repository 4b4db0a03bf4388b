/*
 * A byte range of a reference URI, given as a start and a length, where a length of -1 means
 * unbounded. merge joins two ranges when both resolve to the same URI against a base and one ends
 * exactly where the other starts. The hash is computed lazily and cached.
 */
package app.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RangedUri {
    public final String referenceUri;
    public final long start;
    public final long length;
    public int hashCache;

    public RangedUri(long start, long length, @Nullable String uri) {
        // A null URI is stored as an empty string, so equals and hashCode never see null.
        this.referenceUri = uri == null ? "" : uri;
        this.start = start;
        this.length = length;
    }

    @Nullable
    public final RangedUri merge(@Nullable RangedUri other, @NotNull String referenceUri) {
        // Both URIs are resolved against referenceUri before comparing. A null other, or a
        // different resolved URI, yields null.
        final String uri = AtomicUpdaterBase.combine(referenceUri, this.referenceUri);
        if (other == null || !uri.equals(AtomicUpdaterBase.combine(referenceUri, other.referenceUri))) {
            return null;
        }
        final long length3;
        if (this.length != -1L) {
            long n = this.start;
            final long length2 = this.length;
            // When this range ends where other begins, for example 0 plus 100 against a start of
            // 100 with length 50, the result is start 0 with length 150. If other is unbounded,
            // the result is unbounded too.
            if (n + length2 == other.start) {
                long length = other.length;
                if (length != -1L) {
                    length3 = length2 + length;
                } else {
                    length3 = -1L;
                }
                length = this.start;
                return new RangedUri(length, length3, uri);
            }
        }
        // Otherwise this tests whether other ends where this begins. A range that is unbounded on
        // the leading side cannot be followed by anything.
        if (other.length != -1L) {
            final long length2 = other.start;
            final long length4 = other.length;
            if (length2 + length4 == this.start) {
                if (this.length != -1L) {
                    length3 = length4 + this.length;
                } else {
                    length3 = -1L;
                }
                final long length = other.start;
                return new RangedUri(length, length3, uri);
            }
        }
        return null;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || RangedUri.class != ((Object) obj).getClass()) {
            return false;
        }
        final RangedUri other = (RangedUri) obj;
        return this.start == other.start
                && this.length == other.length
                && this.referenceUri.equals(other.referenceUri);
    }

    @Override
    public final int hashCode() {
        if (this.hashCache == 0) {
            // A computed hash of exactly 0 is not distinguishable from an empty cache, so it is
            // recomputed on each call. start and length are truncated to int here.
            this.hashCache = (((((527 + (int) this.start) * 31) + (int) this.length) * 31) + this.referenceUri.hashCode());
        }
        return this.hashCache;
    }

    @NotNull
    @Override
    public final String toString() {
        return "RangedUri(referenceUri=" + this.referenceUri + ", start=" + this.start + ", length=" + this.length + ")";
    }
}
