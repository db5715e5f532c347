package com.quadafen.functional;

public interface StringSupplier extends Supplier<String> {
    String get();
}
