/*
 * Eagerly maps each source element through the iterable's function into a list.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.functions.Function1;

public abstract class CollectionTransformer extends AbstractTransformer {
    public static List transformList(TransformedIterable transformedIterable) {
        Iterator it = transformedIterable.source.iterator();
        if (!it.hasNext()) {
            // An empty source returns the shared empty list without calling transform. One element
            // yields a singleton list, and only two or more allocate an ArrayList.
            return DefaultValues.EMPTY_LIST;
        }
        Function1 transform = transformedIterable.transform;
        Object first = transform.invoke(it.next());
        if (!it.hasNext()) {
            return CollectionUtils.singletonList(first);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(first);
        // transform runs once per element, in iteration order.
        while (it.hasNext()) {
            arrayList.add(transform.invoke(it.next()));
        }
        return arrayList;
    }
}
