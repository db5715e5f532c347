/*
 * Supplies a primitive double on each call to get, with no argument.
 */
package com.quadafen.functional;

public interface DoubleSupplier {
    double get();
}
