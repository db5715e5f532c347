/*
 * Supplies a primitive long on each call to get, with no argument.
 */
package com.quadafen.functional;

public interface LongSupplier {
    long get();
}
