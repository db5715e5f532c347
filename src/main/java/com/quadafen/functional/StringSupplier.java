/*
 * Narrows Supplier to String results and adds a static helper returning one as Object.
 */
package com.quadafen.functional;

public interface StringSupplier extends Supplier<String> {
    String get();

    public static Object get(StringSupplier supplier) {
        return supplier.get();
    }
}
