/*
 * A live, value-only Collection view over an ArrayMap that keeps no state beyond the map
 * reference. Reads, clear and single removals go straight to the backing map. Adding is always
 * rejected. The bulk removals call ensureMutable on the map and then run AbstractCollection's own
 * loops over this view's iterator.
 */
package app.core;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class ArrayMapValues extends AbstractCollection implements Collection {

   public final ArrayMap map;

    public ArrayMapValues(ArrayMap arrayMap) {
        Utilities.checkParameterNotNull(arrayMap, "backing");
        this.map = arrayMap;
    }

    @Override
   public final boolean add(Object obj) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean addAll(Collection collection) {
      Utilities.checkParameterNotNull(collection, "elements");
      // The null check runs before the rejection, so a null argument fails the parameter check
      // instead of raising UnsupportedOperationException.
      throw new UnsupportedOperationException();
   }

   @Override
   public final void clear() {
      this.map.clear();
   }

   @Override
   public final boolean contains(Object obj) {
      return this.map.containsValue(obj);
   }

   @Override
   public final boolean isEmpty() {
      return this.map.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      ArrayMap arrayMap = this.map;
      arrayMap.getClass();
      return new ArrayMapIterator(arrayMap, 2);
   }

   @Override
   public final boolean remove(Object obj) {
      ArrayMap arrayMap = this.map;
      // Checking mutability before the lookup means a read-only map fails even when obj is not
      // present.
      arrayMap.ensureMutable();
      // A negative index means no match, and the map is left unchanged; otherwise exactly one
      // entry is removed at that index.
      int indexOf = arrayMap.indexOf(obj);
      if (indexOf < 0) {
         return false;
      }
      arrayMap.removeAt(indexOf);
      return true;
   }

   @Override
   public final boolean removeAll(Collection collection) {
      Utilities.checkParameterNotNull(collection, "elements");
      this.map.ensureMutable();
      return super.removeAll(collection);
   }

   @Override
   public final boolean retainAll(Collection collection) {
      Utilities.checkParameterNotNull(collection, "elements");
      this.map.ensureMutable();
      return super.retainAll(collection);
   }

   @Override
   public final int size() {
      // Reads the map's size field directly, so the view's size always matches the map's entry
      // count.
      return this.map.size;
   }
}
