package com.quadafen.functional;

public abstract class StringSupplier$ implements Supplier<String> {
    public static Object get(StringSupplier supplier) {
        return supplier.get();
    }
}
