/*
 * Adapts an iterator of Map.Entry elements so that IteratorBase yields each entry's value; any
 * other element type fails with ClassCastException.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;

public final class MapValueIterator extends IteratorBase {
   public MapValueIterator(final Iterator iterator) {
      super(iterator);
   }

   @Override
   public final Object mapValue(final Object entry) {
      return ((Map.Entry) entry).getValue();
   }
}
