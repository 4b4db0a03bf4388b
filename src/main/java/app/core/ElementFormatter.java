package app.core;

import kotlin.jvm.functions.Function1;

/**
 * Writes one element of a collection for its toString; the collection itself, when it holds itself,
 * is written as "(this Collection)". Kind 0, the only kind, holds that collection.
 */
public final class ElementFormatter implements Function1 {
    public final int kind;
    public final Object collection;

    public ElementFormatter(int kind, Object collection) {
        this.kind = kind;
        this.collection = collection;
    }

    @Override
    public Object invoke(Object element) {
        return element == this.collection ? "(this Collection)" : String.valueOf(element);
    }
}
