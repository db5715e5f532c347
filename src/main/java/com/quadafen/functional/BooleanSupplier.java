/*
 * Supplies a primitive boolean on each call to get, with no argument.
 */
package com.quadafen.functional;

public interface BooleanSupplier {
    boolean get();
}
