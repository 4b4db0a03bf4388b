/*
 * Supplies one value of any type on demand through get.
 */
package app.core;

public interface ValueSupplier2 {
    Object get();
}
