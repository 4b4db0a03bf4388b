/*
 * Compare-and-swaps an object field from expected to update. After a failed swap it retries while
 * the field still holds expected, and returns false once another value appears.
 */
package app.core;

import sun.misc.Unsafe;

public abstract class UnsafeUtil {
    public static boolean compareAndSwap(Unsafe unsafe, AtomicState properties, long atomicAddress, Status expected, Status update) {
        do {
            if (unsafe.compareAndSwapObject(properties, atomicAddress, expected, update)) {
                return true;
            }
        } while (unsafe.getObject(properties, atomicAddress) == expected);
        return false;
    }
}
