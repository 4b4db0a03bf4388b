/*
 * An iterable whose kind picks the iterator built over source: 0 gives an ArrayIterator over an
 * object array, 1 an int-array iterator, 2 the Collection's own iterator, 3 a SourceIterator, and
 * any other kind a ViewIterator, the last two receiving this view. Every kind except 2 builds a
 * new iterator on each call.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;

public final class IterableView implements BaseIterable {
    public final int kind;
    public final Object source;

    public IterableView(int i, Object obj) {
        switch (i) {
            case 1:
                this.kind = i;
                this.source = obj;
                break;
            default:
                this.kind = i;
                this.source = obj;
                break;
        }
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new ArrayIterator((Object[]) this.source);
            case 1:
                return new IntArrayIterator((int[]) this.source);
            case 2:
                return ((Collection) this.source).iterator();
            case 3:
                return new SourceIterator(this);
            default:
                return new ViewIterator(this);
        }
    }

    public IterableView(Source sequence) {
        this.kind = 3;
        NextMatchFunction nextMatchFunction = NextMatchFunction.NEXT_MATCH;
        this.source = sequence;
    }
}
