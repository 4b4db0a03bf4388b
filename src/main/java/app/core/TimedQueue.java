/*
 * A ring buffer of values keyed by strictly increasing timestamps, where push appends at the tail,
 * poll takes the oldest and pollUpTo drains everything due by a given time, returning the latest
 * drained value. The two parallel arrays share head and size, and grow doubles both when they are
 * full.
 */
package app.core;

import java.util.Arrays;

public final class TimedQueue {
    public int head;
    public int size;
    public Object timestamps;
    public Object values;

    public TimedQueue() {
        timestamps = new long[10];
        values = new Object[10];
    }
    
    public TimedQueue(final int i) {
    }
    
    
    public synchronized void push(final long n, final Object o) {
        if (this.size > 0) {
            final int n2 = (this.head + this.size - 1) % ((Object[])this.values).length;
            // An out-of-order or repeated timestamp discards the whole queue, which keeps
            // timestamps increasing from head to tail.
            if (n <= ((long[])this.timestamps)[n2]) {
                this.clear();
            }
        }
        this.grow();
        final int n3 = (this.head + this.size) % ((Object[])this.values).length;
        ((long[])this.timestamps)[n3] = n;
        ((Object[])this.values)[n3] = o;
        ++this.size;
    }
    
    public synchronized void clear() {
        this.head = 0;
        this.size = 0;
        Arrays.fill((Object[])this.values, null);
    }
    
    public void grow() {
        final int length = ((Object[])this.values).length;
        if (this.size < length) {
            return;
        }
        final int n = length * 2;
        final long[] array = new long[n];
        final Object[] array2 = new Object[n];
        // Unwraps the ring so the oldest entry lands at index 0; with length 10 and head 4, slots
        // 4–9 move to 0–5, then slots 0–3 move to 6–9.
        final int n2 = length - this.head;
        System.arraycopy(this.timestamps, this.head, array, 0, n2);
        System.arraycopy(this.values, this.head, array2, 0, n2);
        if (this.head > 0) {
            System.arraycopy(this.timestamps, 0, array, n2, this.head);
            System.arraycopy(this.values, 0, array2, n2, this.head);
        }
        this.timestamps = array;
        this.values = array2;
        this.head = 0;
    }
    
    /**
     * Removes head entries timestamped at or before n and returns the last one removed, or null.
     * With b false it also takes the first later entry when that entry is strictly closer to n
     * than the previous one. For example, with timestamps 10 and 20 and n of 18, 10 goes (distance
     * 8), then 20 goes too since 2 < 8. pollUpTo calls this while holding the lock.
     */
    public Object removeUpTo(final long n, final boolean b) {
        Object removeHead = null;
        long n2 = Long.MAX_VALUE;
        while (this.size > 0) {
            final long n3 = n - ((long[])this.timestamps)[this.head];
            if (n3 < 0L && (b || -n3 >= n2)) {
                break;
            }
            removeHead = this.removeHead();
            n2 = n3;
        }
        return removeHead;
    }
    
    public synchronized Object poll() {
        return (this.size == 0) ? null : this.removeHead();
    }
    
    public synchronized Object pollUpTo(final long n) {
        return this.removeUpTo(n, true);
    }
    
    public Object removeHead() {
        // Throws if the queue is empty; the vacated slot is nulled so the queue keeps no reference
        // to a removed value.
        Preconditions.checkState(this.size > 0);
        final Object remineElement = ((Object[])this.values)[this.head];
        ((Object[])this.values)[this.head] = null;
        this.head = (this.head + 1) % ((Object[])this.values).length;
        --this.size;
        return remineElement;
    }
    
    public synchronized int size() {
        return this.size;
    }
    
    public TimedQueue(final int head, final float[] array, final float[] array2, final int size) {
        this.head = head;
        // The second array must be two thirds the length of the first, such as 9 and 6.
        Preconditions.checkArgument(array.length * 2L == array2.length * 3L);
        this.timestamps = array;
        this.values = array2;
        this.size = size;
    }
    
    public TimedQueue(final TimedQueue timedQueue) {
        this.head = ((float[])timedQueue.timestamps).length / 3;
        this.timestamps = Ac3Util.createBuffer((float[])timedQueue.timestamps);
        this.values = Ac3Util.createBuffer((float[])timedQueue.values);
        switch (timedQueue.size) {
            case 1:
                this.size = 5;
                break;
            case 2:
                this.size = 6;
                break;
            default:
                this.size = 4;
                break;
        }
    }
}
