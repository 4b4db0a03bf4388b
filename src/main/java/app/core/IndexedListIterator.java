/*
 * Read-only ListIterator over an ImmutableList with a single cursor, maxHeight, that stays between
 * 0 and the list size captured at construction. next returns the element at the cursor and then
 * advances it, while previous first steps back and then returns, so calling next and then previous
 * yields the same element twice. add and set always throw UnsupportedOperationException.
 */
package app.core;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class IndexedListIterator<E> extends ReadOnlyIterator<E>
    implements ListIterator<E> {

  public final int size;
  public int maxHeight;
  public final ImmutableList<E> maxHeightBlock;

  public IndexedListIterator(ImmutableList<E> immutableList, int paramInt) {
    super();
    int i = immutableList.size();
    MediaHelper.checkPositionIndex(paramInt, i);
    this.size = i;
    this.maxHeight = paramInt;
    this.maxHeightBlock = immutableList;
  }

  public final E elementAt(int paramInt) {
    return this.maxHeightBlock.get(paramInt);
  }

  @Override
  public final void add(E paramE) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean hasNext() {
    // The size is fixed at construction, so the list is not asked for its size again.
    return (this.maxHeight < this.size);
  }

  @Override
  public final boolean hasPrevious() {
    return (this.maxHeight > 0);
  }

  @Override
  public final E next() {
    if (!hasNext())
      throw new NoSuchElementException();
    int i = this.maxHeight;
    this.maxHeight = (i + 1);
    return elementAt(i);
  }

  @Override
  public final int nextIndex() {
    return this.maxHeight;
  }

  @Override
  public final E previous() {
    if (!hasPrevious())
      throw new NoSuchElementException();
    this.maxHeight = (-1 + this.maxHeight);
    return elementAt(this.maxHeight);
  }

  @Override
  public final int previousIndex() {
    // Returns -1 when the cursor is at the start, and nextIndex returns the list size when it is
    // at the end.
    return -1 + this.maxHeight;
  }

  @Override
  public final void set(E paramE) {
    throw new UnsupportedOperationException();
  }
}
