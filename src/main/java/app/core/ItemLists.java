/*
 * Holds two separate raw ArrayLists, each created empty with its instance.
 */
package app.core;

import java.util.ArrayList;

public final class ItemLists {
    public final ArrayList firstList = new ArrayList();
    public final ArrayList secondList = new ArrayList();
}
