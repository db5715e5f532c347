/*
 * A Future that also signals subscribers with a supplier of its outcome.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Supplier;

import java.util.concurrent.Future;

public interface SignallingFuture<T> extends Future<T>, Signal<Supplier<T>> {
    @Override
    T get() throws ConcurrentException;
}
