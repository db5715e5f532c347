/*
 * Wraps a SignallingFuture, forwarding the Future and Signal calls it implements, and records
 * wall-clock times: creation when constructed, and completion through a callback the constructor
 * registers on the delegate. Ages are worked out against the current time on each call.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;
import com.quadafen.functional.Supplier;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link SignallingFuture} that knows how long ago it was made and how long ago it completed.
 */
public class TimedSignallingFuture<T> implements SignallingFuture<T> {

    private final SignallingFuture<T> delegate;
    private final long createdAt = System.currentTimeMillis();
    /**
     * Volatile because the completion callback and callers of getCompletedAge may run on different
     * threads.
     */
    private volatile long completedAt;

    public TimedSignallingFuture(SignallingFuture<T> delegate) {
        this.delegate = delegate;
        delegate.notify(result -> completedAt = System.currentTimeMillis());
    }

    public long getAge() {
        return System.currentTimeMillis() - createdAt;
    }

    // 0 until complete
    public long getCompletedAge() {
        long completed = completedAt;
        // Completed at 1000 with the clock at 1500 gives 500.
        return completed == 0 ? 0 : System.currentTimeMillis() - completed;
    }

    @Override
    public Signal<Supplier<T>> notify(Consumer<Supplier<T>> callback) {
        delegate.notify(callback);
        // Returns the wrapper, not the delegate, so chained calls keep the timing.
        return this;
    }

    @Override
    public T get() {
        return delegate.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }
}
