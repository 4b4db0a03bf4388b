/*
 * Pairs a BaseIterable with a Function1 and keeps no other state; every iterator() call builds a
 * fresh MappedIterator and gives it this object, which exposes both fields.
 */
package app.core;

import java.util.Iterator;
import kotlin.jvm.functions.Function1;

public final class TransformedIterable implements BaseIterable {
    public final BaseIterable delegate;
    public final Function1 function;

    public TransformedIterable(BaseIterable delegate, Function1 function) {
        this.delegate = delegate;
        this.function = function;
    }

    @Override
    public final Iterator iterator() {
        return new MappedIterator(this);
    }
}
