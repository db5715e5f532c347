/*
 * Holds a value in an AtomicReference and raises the new value to subscribers each time it changes
 * by identity.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;

import java.util.concurrent.atomic.AtomicReference;

public final class SignallingReference<T> implements StickySignal<T> {
    public void set(T value) {
        // The comparison is by reference, so an equal but distinct object still counts as a
        // change, while setting the same instance again raises nothing.
        if (this.value.get() != value) {
            this.value.set(value);
            changedSignal.raise(value);
        }
    }

    public boolean compareAndSet(T expect, T value) {
        boolean out = this.value.compareAndSet(expect, value);
        if (out) {
            changedSignal.raise(value);
        }
        return out;
    }

    public T get() {
        return value.get();
    }

    private final AtomicReference<T> value = new AtomicReference<>(null);
    private final BasicSignal<T> changedSignal = new BasicSignal<>();

    /**
     * Field initializers run before this body, so set already sees the null starting value; a null
     * initial value raises nothing.
     */
    public SignallingReference(T initialValue) {
        set(initialValue);
    }

    @Override
    public StickySignal<T> notify(Consumer<T> callback) {
        return notify(false, callback);
    }

    @Override
    public StickySignal<T> notify(boolean immediate, Consumer<T> callback) {
        changedSignal.notify(callback);
        if (immediate) {
            callback.accept(value.get());
        }
        return this;
    }
}
