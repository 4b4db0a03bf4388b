/*
 * Finds byte positions in an Ogg stream through a small state machine driven by repeated
 * findPosition calls. Each non-negative result is a position the caller must move the input to
 * before calling again, and -1 means nothing more to do. State 0 starts measuring the total
 * duration and state 1 scans the trailing pages. State 2 bisects toward a seek target and state 3
 * walks pages linearly. State 4 is idle, and startSeek is what moves it back to bisection.
 */
package app.core;

import java.io.EOFException;
import java.io.IOException;

public final class OggPageSeeker implements PageSeeker {
    public final StreamReader source;
    public final PageHeader pageReader;
    public final long start;
    public final long end;
    public long startOffset;
    public long targetTimeUs;
    public int state;
    public long totalDuration;
    public long lowPosition;
    public long highPosition;
    public long lowTimeUs;
    public long highTimeUs;

    public OggPageSeeker(StreamReader source, long start, long end, long streamLength, long totalDuration, boolean isSeekable) {
        Checks.checkArgument(start >= 0L && end > start);
        this.source = source;
        this.start = start;
        this.end = end;
        // Measurement is skipped, and the given duration trusted, when streamLength equals end
        // minus start or the stream is seekable. Only otherwise does the seeker start in state 0.
        if (streamLength != end - start && !isSeekable) {
            this.state = 0;
        } else {
            this.totalDuration = totalDuration;
            this.state = 4;
        }
        pageReader = new PageHeader();
    }

    @Override
    public SeekIndex createSeekMap() {
        // Without a known duration, no seek index is offered.
        return this.totalDuration != 0L ? new OggSeekIndex(this) : null;
    }

    @Override
    public long findPosition(InputReader input) throws IOException {
        int state = this.state;
        final long end = this.end;
        final PageHeader reader = this.pageReader;

        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    if (state != 3) {
                        if (state != 4) {
                            throw new IllegalStateException();
                        }
                        return -1L;
                    }
                } else {
                    long low = this.lowPosition;
                    long high = this.highPosition;
                    long nextPosition;
                    // Equal bounds mean the range is exhausted, so control drops into the linear
                    // walk.
                    if (low != high) {
                        long pagePosition = input.position;
                        // The page search is bounded by highPosition. If no page is found, the
                        // seeker returns to lowPosition, unless that is where this search began,
                        // which throws.
                        if (!reader.skipToNextPage(input, high)) {
                            nextPosition = this.lowPosition;
                            if (nextPosition == pagePosition) {
                                throw new IOException("No ogg page can be found.");
                            }
                        } else {
                            reader.populate(input, false);
                            input.peekPosition = 0;
                            long granule = reader.granulePosition;
                            long granuleDistance = this.targetTimeUs - granule;
                            int pageSize = reader.headerSize + reader.bodySize;
                            // A page whose granule is below the target by less than 72000 ends the
                            // search.
                            if (0L <= granuleDistance && granuleDistance < 72000L) {
                                nextPosition = -1L;
                            } else {
                                // A page past the target lowers the high bound to where this
                                // search began. A page before it raises the low bound to just past
                                // the page.
                                if (granuleDistance < 0L) {
                                    this.highPosition = pagePosition;
                                    this.highTimeUs = granule;
                                } else {
                                    this.lowPosition = input.position + pageSize;
                                    this.lowTimeUs = granule;
                                }
                                long newHigh = this.highPosition;
                                nextPosition = this.lowPosition;
                                // While the gap is at least 100000 bytes, the next position is
                                // interpolated by granule distance, backed off by one or two page
                                // sizes and clamped inside the bounds. For example, a gap of
                                // 800000, a distance of 2000 over a 10000 span and a base of
                                // 196000 give 160000 + 196000 = 356000.
                                if (newHigh - nextPosition >= 100000L) {
                                    long offset = pageSize * (granuleDistance <= 0L ? 2L : 1L);
                                    long base = input.position - offset;
                                    nextPosition = Constants.constrainValue((newHigh - nextPosition) * granuleDistance / (this.highTimeUs - this.lowTimeUs) + base, nextPosition, newHigh - 1L);
                                } else {
                                    // A small gap collapses the range to lowPosition, so the next
                                    // call sees equal bounds and walks linearly from there.
                                    this.highPosition = nextPosition;
                                }
                            }
                        }
                    } else {
                        nextPosition = -1L;
                    }
                    if (nextPosition != -1L) {
                        return nextPosition;
                    }
                    this.state = 3;
                }
                // Walk forward page by page until the target granule is passed.
                while (true) {
                    reader.skipToNextPage(input, -1L);
                    reader.populate(input, false);
                    if (reader.granulePosition > this.targetTimeUs) {
                        input.peekPosition = 0;
                        this.state = 4;
                        // Encodes the granule of the last page not past the target as a negative
                        // number offset by 2. A granule of 0 gives -2, which never equals -1.
                        return -(this.lowTimeUs + 2L);
                    }
                    input.skipFully(reader.headerSize + reader.bodySize, false);
                    this.lowPosition = input.position;
                    this.lowTimeUs = reader.granulePosition;
                }
            }
        } else {
            long position = this.startOffset = input.position;
            this.state = 1;

            // The scan for the final pages starts 65307 bytes before end. The caller is sent there
            // only if that lies past the current position; otherwise scanning starts right here.
            final long searchStart = end - 65307L;

            if (searchStart > position) {
                return searchStart;
            }
        }

        // Clears the page header so nothing left over from the bisection or an earlier scan counts
        // as a read page.
        reader.type = 0;
        reader.granulePosition = 0L;
        reader.revision = 0;
        reader.headerSize = 0;
        reader.bodySize = 0;

        if (!reader.skipToNextPage(input, -1L)) {
            throw new EOFException();
        }

        reader.populate(input, false);
        input.skipFully(reader.headerSize + reader.bodySize, false);

        long lastPageStart = reader.granulePosition;

        // Reads pages until one has flag bit 4 set, no page is found, the end is reached, or a
        // header fails to parse. The last granule read becomes the total duration.
        while ((reader.type & 4) != 4 && reader.skipToNextPage(input, -1L) && input.position < end && reader.populate(input, true)) {
            int pageSize = reader.headerSize + reader.bodySize;
            try {
                // Lets the compiler accept the EOFException catch below.
                if (false) {
                    throw (EOFException) null;
                }
                input.skipFully(pageSize, false);
            } catch (EOFException e) {
                break;
            }
            lastPageStart = reader.granulePosition;
        }

        this.totalDuration = lastPageStart;
        this.state = 4;
        // Sends the caller back to where measuring began.
        return this.startOffset;
    }

    @Override
    public void startSeek(long timeUs) {
        // The target is clamped to the range 0 through totalDuration-1. Bisection then covers the
        // whole byte range and the whole time span.
        targetTimeUs = Constants.constrainValue(timeUs, 0L, totalDuration - 1);
        state = 2;
        lowPosition = start;
        highPosition = end;
        lowTimeUs = 0L;
        highTimeUs = totalDuration;
    }

}
