package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CollectionTransformer extends AbstractTransformer {
    /**
     * Maps each source element through the transform. Empty input returns
     * DefaultValues.EMPTY_LIST, one element returns a singleton list, and only two or more build a
     * new ArrayList.
     */
    public static List transformList(TransformedIterable transformedIterable) {
        Iterator it = transformedIterable.source.iterator();
        if (!it.hasNext()) {
            return DefaultValues.EMPTY_LIST;
        }
        Transform transform = transformedIterable.transform;
        Object first = transform.invoke(it.next());
        if (!it.hasNext()) {
            return CollectionUtils.singletonList(first);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(first);
        while (it.hasNext()) {
            arrayList.add(transform.invoke(it.next()));
        }
        return arrayList;
    }
}
