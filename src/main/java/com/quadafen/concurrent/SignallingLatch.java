/*
 * Signal that runs each callback once with a fixed value when a countdown reaches zero, or right
 * away if the count is already zero.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class SignallingLatch<T> implements Signal<T> {
    private final ConcurrentLinkedQueue<Consumer<T>> callbacks = new ConcurrentLinkedQueue<>();
    private final T value;
    private final CountDownLatch latch;
    public SignallingLatch(int count, T value) {
        this.value = value;
        this.latch = new CountDownLatch(count);
    }

    public void countDown() {
        if (latch.getCount() != 0) {
            latch.countDown();
            if (latch.getCount() == 0) {
                Consumer<T> callback;
                // poll removes each callback as it is taken, so concurrent drains never run the
                // same one twice.
                while ((callback = callbacks.poll()) != null) {
                    callback.accept(value);
                }
            }
        }
    }

    @Override
    public Signal<T> notify(Consumer<T> callback) {
        if (latch.getCount() == 0) {
            callback.accept(value);
        } else {
            callbacks.add(callback);
            // Checks again after queuing in case the count reached zero in between; remove
            // succeeds only if no drain has taken the callback yet, so only one side runs it.
            if (latch.getCount() == 0 && callbacks.remove(callback)) {
                callback.accept(value);
            }
        }
        return this;
    }
}
