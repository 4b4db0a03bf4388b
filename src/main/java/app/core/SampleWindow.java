/*
 * Holds a sample list, a capacity of 5, and window bounds starting at 0.
 */
package app.core;

import java.util.ArrayList;

public final class SampleWindow {

    public final ArrayList samples = new ArrayList();

    public final int capacity = 5;

    public long windowStart = 0;

    public long windowEnd = 0;
}
