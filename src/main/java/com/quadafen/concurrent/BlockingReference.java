/*
 * Declares a holder of a single value whose readers can block until it equals a given value or
 * satisfies a predicate.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Predicate;

public interface BlockingReference<T> {
    public void set(T value);
    public T getAndSet(T newVal);
    public boolean compareAndSet(T oldVal, T newVal);
    public T get();
    public void waitFor(T value) throws ConcurrentException;
    public void waitFor(Predicate<T> predicate) throws ConcurrentException;
}
