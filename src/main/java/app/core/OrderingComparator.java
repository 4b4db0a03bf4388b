/*
 * Orders strings by a mode fixed at construction. Modes 0 and 2 defer to a SortComparator and mode
 * 1 to another OrderingComparator, so comparators can chain. Any other mode ranks each string by
 * the first matching pattern in a list.
 */
package app.core;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class OrderingComparator implements Comparator {
   /**
    * Any value other than 0, 1 or 2 selects the pattern-list branch.
    */
   public final int mode;
   /**
    * Must match mode: a SortComparator for 0 and 2, an OrderingComparator for 1, otherwise a List
    * of String patterns; a wrong type throws ClassCastException in compare.
    */
   public final Object delegate;

   public OrderingComparator(int v, Object d) {
      this.mode = v;
      this.delegate = d;
   }

   @Override
   public final int compare(Object a, Object b) {
      switch(this.mode) {
      case 0: {
         int v = ((SortComparator)this.delegate).compare(a, b);
         return v != 0?v:Comparisons.compareValues((String)a, (String)b);
      }

      case 1: {
         int v = ((OrderingComparator)this.delegate).compare(a, b);
         return v != 0?v:Comparisons.compareValues((String)a, (String)b);
      }

      case 2: {
         // on a tie, entries for which isPreferred holds sort first
         int v = ((SortComparator)this.delegate).compare(a, b);
         // b and a are passed swapped to put the preferred side first.
         return v != 0?v:Comparisons.compareValues(Boolean.valueOf(DeviceNames.isPreferred((String) b)), Boolean.valueOf(DeviceNames.isPreferred((String) a)));
      }

      default: {
         // order by the index of the first matching entry in the list; no match sorts last
         String device = (String)a;
         List ord = (List)this.delegate;
         Iterator ai = ord.iterator();
         Integer ia = null;

         int best = -1;
         int i;
         for(i = 0; ai.hasNext(); ++i) {
            String p = (String)ai.next();
            if(StringMatcher.matches(p, device)) {
               best = i;
               break;
            }
         }
         if(best >= 0) ia = Integer.valueOf(best);

         // With two patterns, a match on the second gives 1 and no match gives 2.
         int pa = ia != null?ia.intValue():ord.size();
         String other = (String)b;
         Integer ib = null;

         int bestB = -1;
         int j = 0;
         Iterator bi = ord.iterator();

         while(bi.hasNext()) {
            String q = (String)bi.next();
            if(StringMatcher.matches(q, other)) {
               bestB = j;
               break;
            }

            ++j;
         }

         if(bestB >= 0) ib = Integer.valueOf(bestB);

         int pb = ib != null?ib.intValue():ord.size();
         return Comparisons.compareValues(Integer.valueOf(pa), Integer.valueOf(pb));
      }
      }
   }
}
