/*
 * Completion state lives in a private FutureTask subclass whose done hook, after set, setException
 * or cancel, stores a Supplier that replays the outcome and hands it to every queued callback.
 * Callbacks registered after completion receive that Supplier at once. Blocking get calls go
 * straight to the FutureTask and rethrow the stored RuntimeException unwrapped from
 * ExecutionException. The mutex guards result and callbacks and orders completion against
 * registration.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;
import com.quadafen.functional.Supplier;
import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link SignallingFuture} which can be constructed in an
 * incomplete state, and then completed later via the setting of a value
 * or exception.
 */
public class SettableSignallingFuture<T> implements SettableFuture<T>, SignallingFuture<T> {

    private static final String TAG = SettableSignallingFuture.class.getSimpleName();

    /**
     * Nothing in this class runs the callable; the task is completed only by set, setException or
     * cancel, with set and setException made public here.
     */
    class EmptyFutureTask extends FutureTask<T> {

        EmptyFutureTask() {
            super(() -> null);
        }

        @Override
        public void set(T value) { // Lift from protected to public
            super.set(value);
        }

        @Override
        public void setException(Throwable t) { // Lift from protected to public
            super.setException(t);
        }

        @Override
        protected void done() {
            // done runs on the completing thread, which already holds mutex inside set,
            // setException and cancel, so this nested lock is re-entrant.
            synchronized (mutex) {
                // The Supplier reads the finished task each time it is called: it returns the
                // value or rethrows the stored exception, and after cancel, get throws
                // CancellationException, which is already unchecked and passes straight through.
                result = () -> {
                    try {
                        return delegate.get();
                    } catch (InterruptedException e) {
                        // should not happen since the future is already completed
                        throw new RuntimeException("Unexpected interruption calling get() on already-completed Future", e);
                    } catch (ExecutionException e) {
                        throw (RuntimeException)e.getCause();
                    }
                };
            }
            // The completing caller still holds mutex here, so notify cannot add to callbacks
            // while they are drained; clearing releases them once each has run.
            for (Consumer<Supplier<T>> callback : callbacks)
                invokeCallback(callback, result);
            callbacks.clear();
        }
    }

    private final EmptyFutureTask delegate = new EmptyFutureTask();

    private final Set<Consumer<Supplier<T>>> callbacks = new HashSet<>();

    /**
     * Stays null until done runs; notify treats a non-null value as completed.
     */
    private Supplier<T> result;

    private final Object mutex = new Object();

    @Override
    public Signal<Supplier<T>> notify(Consumer<Supplier<T>> callback) {
        Utils.requireArgument("callback", callback);

        synchronized (mutex) {
            // Testing under mutex means a new callback is either queued before done drains the set
            // or sees the result, and cannot fall between the two.
            if (result != null) {
                // We've already got one -- raise it immediately
                invokeCallback(callback, result);
            } else {
                // Keep it around for future invocation
                callbacks.add(callback);
            }

            return this;
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        try {
            return delegate.get(timeout, unit);
        } catch (ExecutionException e) {
            // setException accepts only RuntimeException, so the unwrapped cause is rethrown as
            // the caller's original exception.
            throw (RuntimeException)e.getCause();
        }
    }

    @Override
    public T get() {
        try {
            return delegate.get();
        } catch (ExecutionException e) {
            throw (RuntimeException)e.getCause();
        } catch (InterruptedException e) {
            // An interrupt while blocked becomes an unchecked ConcurrentException, so this get
            // declares no checked exceptions.
            throw Concurrency.uncheckedFor(e);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (mutex) {
            // Held under mutex so the done hook that cancel triggers is ordered against notify in
            // the same way as set.
            return delegate.cancel(mayInterruptIfRunning);
        }
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public void set(T value) {
        synchronized (mutex) {
            delegate.set(value);
        }
    }

    @Override
    public void setException(RuntimeException exception) {
        synchronized (mutex) {
            delegate.setException(exception);
        }
    }

    /**
     * Complete this signalling future using the output of a {@link Supplier}.
     *
     * @param result the Supplier
     */
    public void forward(Supplier<T> result) {
        // A value from the supplier completes normally, while a RuntimeException it throws becomes
        // the stored exception; FutureTask ignores any set on an already completed task.
        try {
            set(result.get());
        } catch (RuntimeException e) {
            setException(e);
        }
    }

    public Set<Consumer<Supplier<T>>> getCallbacks() {
        // A live read-only view, not a copy, so it becomes empty once completion has drained the
        // callbacks.
        return Collections.unmodifiableSet(callbacks);
    }

    private void invokeCallback(Consumer<Supplier<T>> callback, Supplier<T> result) {
        try {
            callback.accept(result);
        } catch (RuntimeException e) {
            // Callback RuntimeExceptions are logged so one failing callback stops neither the
            // others nor the call that completed the future.
            PLog.e(TAG, "Uncaught exception propagated from callback", e);
        }
    }
}
