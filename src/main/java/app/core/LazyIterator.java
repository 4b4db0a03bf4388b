/*
 * Iterates lazily over a source sequence in one of two modes fixed by the constructor. Mode 0
 * keeps the elements whose predicate result equals sendWhen. Mode 1 maps each outer element to an
 * inner iterator and yields the inner elements in turn. hasNext and next both call the advance
 * methods, which look ahead one step and record the result in current and state, so repeated
 * hasNext calls never consume extra elements.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over a sequence. Mode 0 yields the filtered elements of a
 * {@link CodecFilterSeq}; mode 1 flattens the iterators produced by a {@link FlattenSpec}.
 */
public final class LazyIterator implements Iterator {
    // Mode 0: next matching element. Mode 1: current inner iterator.
    public Object current;
    public final int mode;
    public final Seq source;
    public final Iterator iterator;
    // Mode 0: -1 unknown, 0 done, 1 ready. Mode 1: 0 unknown, 1 ready, 2 done.
    public int state;

    public LazyIterator(CodecFilterSeq source) {
        this.mode = 0;
        this.source = source;
        this.iterator = source.sequence.iterator();
        this.state = -1;
    }

    public void advanceFilter() {
        while (true) {
            Iterator iterator = this.iterator;
            if (!iterator.hasNext()) {
                break;
            }
            Object next = iterator.next();
            CodecFilterSeq codecFilterSeq = (CodecFilterSeq) this.source;
            // An element is kept when the predicate's Boolean equals sendWhen, so sendWhen false
            // turns the filter into an exclusion.
            if (((Boolean) codecFilterSeq.predicate.invoke(next)).booleanValue() == codecFilterSeq.sendWhen) {
                this.current = next;
                this.state = 1;
                return;
            }
        }
        this.state = 0;
    }

    /**
     * Returns true at once while the current inner iterator still has elements. Otherwise it walks
     * the outer iterator and skips sources whose inner iterator is empty. Example: with outer a,
     * b, where a maps to nothing and b maps to x, y, the first call discards a's iterator and
     * keeps b's.
     */
    public boolean advanceNested() {
        Iterator currentIterator = (Iterator) this.current;
        if (currentIterator != null && currentIterator.hasNext()) {
            this.state = 1;
            return true;
        }
        while (true) {
            Iterator iterator = this.iterator;
            if (!iterator.hasNext()) {
                break;
            }
            Object next = iterator.next();
            FlattenSpec flattenSpec = (FlattenSpec) this.source;
            flattenSpec.getClass();
            Iterator nested = (Iterator) SequenceFactory.PASSTHROUGH.invoke(flattenSpec.transform.invoke(next));
            if (nested.hasNext()) {
                this.current = nested;
                this.state = 1;
                return true;
            }
        }
        // Clearing current drops the last inner iterator once everything is consumed.
        this.state = 2;
        this.current = null;
        return false;
    }

    @Override
    public final boolean hasNext() {
        switch (this.mode) {
            case 0:
                if (this.state == -1) {
                    advanceFilter();
                }
                return this.state == 1;
            default:
                int cState = this.state;
                if (cState == 1) {
                    return true;
                }
                if (cState == 2) {
                    return false;
                }
                return advanceNested();
        }
    }

    @Override
    public final Object next() {
        switch (this.mode) {
            case 0:
                if (this.state == -1) {
                    advanceFilter();
                }
                if (this.state == 0) {
                    throw new NoSuchElementException();
                }
                Object obj = this.current;
                // Resetting to -1 makes the next hasNext or next look ahead again, so each
                // lookahead is used by exactly one next.
                this.current = null;
                this.state = -1;
                return obj;
            default:
                int cState = this.state;
                if (cState == 2) {
                    throw new NoSuchElementException();
                }
                if (cState == 0 && !advanceNested()) {
                    throw new NoSuchElementException();
                }
                // This goes back to unknown rather than ready because this call may drain the
                // inner iterator; the next hasNext checks it again.
                this.state = 0;
                Iterator iterator = (Iterator) this.current;
                MediaUtil.checkNotNullValue(iterator);
                return iterator.next();
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public LazyIterator(FlattenSpec source) {
        this.mode = 1;
        this.source = source;
        this.iterator = source.sequence.iterator();
    }
}
