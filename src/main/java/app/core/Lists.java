/*
 * Gathers static collection helpers, many of them several names for one method. The copy methods
 * toList, copyOf, newArrayList and snapshot all delegate to toMutableList, and the size helpers
 * delegate to collectionSize. plus and distinct build on addAll and toSet, and joinToString
 * formats any iterable as text. asList, both listOf methods, fromArray, single and singletonList
 * return Arrays.asList or Collections.singletonList results, which cannot grow.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/**
 * Kotlin's collection functions (kotlin.collections) as static methods. Lists built here are
 * fresh, mutable copies.
 */
public class Lists {

    protected Lists() {
    }

    public static ArrayList toMutableList(Iterable elements) {
        // A Collection is copied in one step through the ArrayList copy constructor; any other
        // iterable is walked element by element.
        if (elements instanceof Collection) {
            return new ArrayList((Collection) elements);
        }
        ArrayList list = new ArrayList();
        for (Object element : elements) {
            list.add(element);
        }
        return list;
    }

    public static List toList(Iterable elements) {
        return toMutableList(elements);
    }

    public static List copyOf(Iterable elements) {
        return toMutableList(elements);
    }

    public static ArrayList newArrayList(Iterable elements) {
        return toMutableList(elements);
    }

    public static List snapshot(Iterable elements) {
        return toMutableList(elements);
    }

    public static Set toSet(Iterable elements) {
        // A LinkedHashSet keeps first-seen order and drops later duplicates, so b, a, b gives b,
        // a.
        Set set = new LinkedHashSet();
        for (Object element : elements) {
            set.add(element);
        }
        return set;
    }

    /**
     * The elements in order, each once, in a set that keeps their order.
     */
    public static Set setOf(Object... elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }

    public static List asList(Object... elements) {
        return Arrays.asList(elements);
    }

    public static List listOf(Object[] elements) {
        // A fixed-size view backed by the array: set writes through to the array, while add and
        // remove throw UnsupportedOperationException.
        return Arrays.asList(elements);
    }

    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    public static List fromArray(Object[] elements) {
        return Arrays.asList(elements);
    }

    public static List listOfNotNull(Object[] elements) {
        // Skips nulls, so a, null, b gives a new ArrayList holding a, b.
        ArrayList list = new ArrayList();
        for (Object element : elements) {
            if (element != null) {
                list.add(element);
            }
        }
        return list;
    }

    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }

    public static List single(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * The size of a collection, or 10 as a capacity guess for any other iterable.
     */
    public static int collectionSize(Iterable elements) {
        // A capacity hint, not a count: an iterable that is not a collection and holds 3 elements
        // still gives 10.
        return elements instanceof Collection ? ((Collection) elements).size() : 10;
    }

    public static int sizeOrDefault(Iterable elements) {
        return collectionSize(elements);
    }

    public static int sizeOf(Iterable elements) {
        return collectionSize(elements);
    }

    public static int sizeHint(Iterable elements) {
        return collectionSize(elements);
    }

    public static int lastIndex(List list) {
        // An empty list gives -1.
        return list.size() - 1;
    }

    public static IntBounds indices(Collection elements) {
        // An empty collection gives 0..-1, which yields no elements, because the iterator starts
        // with hasNext false when first exceeds last.
        return new IntBounds(0, elements.size() - 1);
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static Object getOrNull(int index, List list) {
        // Reads with a bounds check, so index -1 or size gives null; a null element inside the
        // range also gives null, and the two cases look the same.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static Object first(Iterable elements) {
        Iterator iterator = elements.iterator();
        // Throws on an empty iterable instead of returning null, unlike firstOrNull.
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        return iterator.next();
    }

    public static Object firstOrNull(List list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean contains(Iterable elements, Object element) {
        if (elements instanceof Collection) {
            return ((Collection) elements).contains(element);
        }
        // Iterables that are not collections are scanned with MediaUtil.areEqual, stopping at the
        // first match.
        for (Object candidate : elements) {
            if (MediaUtil.areEqual(candidate, element)) {
                return true;
            }
        }
        return false;
    }

    public static boolean addAll(Collection destination, Iterable elements) {
        if (elements instanceof Collection) {
            return destination.addAll((Collection) elements);
        }
        // Each add is tried one by one, and the result is true if at least one add changed the
        // destination; for example, adding x to a set already holding x gives false.
        boolean changed = false;
        for (Object element : elements) {
            if (destination.add(element)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The elements of the collection followed by those of elements.
     */
    public static ArrayList plus(Collection collection, Iterable elements) {
        // Copies the collection first, so neither argument is changed.
        ArrayList list = new ArrayList(collection);
        addAll(list, elements);
        return list;
    }

    /**
     * The elements of the collection followed by the one element.
     */
    public static ArrayList plus(Collection collection, Object element) {
        ArrayList list = new ArrayList(collection);
        list.add(element);
        return list;
    }

    public static List takeLast(int n, List list) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        // An n larger than the size is clamped, so takeLast(5, a b c) gives a b c; the subList
        // view is copied, so the result does not follow later changes to the source.
        return new ArrayList(list.subList(Math.max(list.size() - n, 0), list.size()));
    }

    public static List distinct(Iterable elements) {
        // Keeps the order of first appearance through toSet's LinkedHashSet.
        return new ArrayList(toSet(elements));
    }

    public static List sortedWith(Comparator comparator, Iterable elements) {
        ArrayList list = toMutableList(elements);
        // Collections.sort is stable, so elements the comparator ranks equal stay in input order.
        Collections.sort(list, comparator);
        return list;
    }

    public static void sortInPlace(List list) {
        // Sorts in place by natural order; the elements must be mutually Comparable, or this
        // throws ClassCastException.
        Collections.sort(list);
    }

    /**
     * The Byte elements as an array.
     */
    public static byte[] toByteArray(Collection elements) {
        byte[] bytes = new byte[elements.size()];
        int index = 0;
        for (Object element : elements) {
            // Each element must be a non-null Byte; anything else throws ClassCastException or
            // NullPointerException.
            bytes[index++] = ((Byte) element).byteValue();
        }
        return bytes;
    }

    public static byte[] flatten(Collection elements) {
        return toByteArray(elements);
    }

    /**
     * The elements as text, each through transform when there is one, with separator between them
     * and prefix and postfix around them; a null separator counts as ", " and a null prefix or
     * postfix as empty. defaults is the mask of arguments the caller left at their default and is
     * not read.
     */
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int defaults) {
        if (separator == null) {
            separator = ", ";
        }
        StringBuilder builder = new StringBuilder();
        if (prefix != null) {
            builder.append(prefix);
        }
        int count = 0;
        for (Object element : elements) {
            // Counting before appending puts the separator only between elements: a, b, c with
            // separator - gives a-b-c.
            if (++count > 1) {
                builder.append(separator);
            }
            if (transform != null) {
                // The transform's result is cast to CharSequence, so it must return text or null.
                builder.append((CharSequence) transform.invoke(element));
            } else if (element == null || element instanceof CharSequence) {
                // A null element goes through append(CharSequence), which writes the text null.
                builder.append((CharSequence) element);
            } else if (element instanceof Character) {
                builder.append(((Character) element).charValue());
            } else {
                // Any other element is appended as its String.valueOf text.
                builder.append(element);
            }
        }
        if (postfix != null) {
            builder.append(postfix);
        }
        return builder.toString();
    }
}
