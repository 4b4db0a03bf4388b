/*
 * Read-only set of exactly one non-null element: size is 1, contains uses the element's equals,
 * and iteration, the list view and array copying each yield that element.
 */
package app.core;

public final class SingletonSet extends ReadOnlySet {

    public final transient Object element;

    public SingletonSet(Object element) {
        // getClass() throws NullPointerException on a null element, so construction fails at once.
        element.getClass();
        this.element = element;
    }

    @Override // app.core.ReadOnlySet
    public final ReadOnlyList asList() {
        return ReadOnlyList.of(this.element);
    }

    @Override // app.core.ReadOnlySet
    public final int copyIntoArray(int offset, Object[] objects) {
        // Writes the element at offset and returns the next free index, offset + 1.
        objects[offset] = this.element;
        return offset + 1;
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean contains(Object obj) {
        return this.element.equals(obj);
    }

    @Override // app.core.ReadOnlySet
    public final boolean isPartialView() {
        return false;
    }

    @Override
    public final ReadOnlyIterator iterator() {
        return new SingleItemIterator(this.element);
    }

    @Override // java.util.AbstractCollection
    public final String toString() {
        return '[' + this.element.toString() + ']';
    }

    @Override // java.util.Collection, java.util.AbstractSet, java.util.Set
    public final int hashCode() {
        // Equals the element's own hash, matching the Set rule that a set hashes to the sum of its
        // elements' hashes.
        return this.element.hashCode();
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final int size() {
        return 1;
    }
}
