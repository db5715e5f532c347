/*
 * Uses the AtomicReference both as the store and as the monitor, so every change wakes all threads
 * blocked in waitFor, which then retest their condition against the new value.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Predicate;

import java.util.concurrent.atomic.AtomicReference;

public class BlockingReferenceImpl<T> implements BlockingReference<T> {

    private final AtomicReference<T> reference;

    public BlockingReferenceImpl(T initialValue) {
        this.reference = new AtomicReference<>(initialValue);
    }

    @Override
    public void set(T value) {
        getAndSet(value);
    }

    @Override
    public T getAndSet(T value) {
        // Writing under the lock makes notifyAll legal and keeps a waiter from missing a change
        // between its test and its wait.
        synchronized (reference) {
            T out = reference.getAndSet(value);
            reference.notifyAll();
            return out;
        }
    }

    @Override
    public boolean compareAndSet(T oldValue, T newValue) {
        synchronized (reference) {
            boolean out;
            // The comparison is by identity, as in AtomicReference; only a successful swap wakes
            // waiters.
            if ((out = reference.compareAndSet(oldValue, newValue))) {
                reference.notifyAll();
            }
            return out;
        }
    }

    @Override
    public T get() {
        return reference.get();
    }

    @Override
    public void waitFor(T value) throws ConcurrentException {
        // Null-safe equality through equals, unlike the identity check of compareAndSet.
        waitFor(v -> (v == null && value == null) || (v != null && v.equals(value)));
    }

    @Override
    public void waitFor(Predicate<T> predicate) throws ConcurrentException {
        synchronized (reference) {
            // The loop retests after every wake-up, so spurious wake-ups and values that fail the
            // predicate send the thread back to waiting; an interrupt becomes an unchecked
            // ConcurrentException.
            while (!predicate.test(reference.get())) {
                try {
                    reference.wait();
                } catch (InterruptedException e) {
                    throw Concurrency.uncheckedFor(e);
                }
            }
        }
    }
}
