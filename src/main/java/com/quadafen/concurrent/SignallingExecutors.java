/*
 * Builds and combines SignallingFutures: completed or failed futures, a decorator that turns any
 * Executor into a SignallingExecutor, a helper that fans a list of inputs out over an executor and
 * waits for every result, and a proxy that hands interface calls to an executor. Each task
 * submitted through the decorator completes a settable future, which then signals its subscribers
 * with a supplier of the outcome.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;
import com.quadafen.functional.Function;
import com.quadafen.functional.Supplier;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.BatchException;
import com.quadafen.util.Functional;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class SignallingExecutors {
    private static final String TAG = Concurrency.class.getSimpleName();
    /**
     * Already-finished future: cancel always fails, get returns value without waiting, and notify
     * calls the callback at once on the caller's thread.
     */
    public static <T> SignallingFuture<T> completedFuture(final T value) {
        return new SignallingFuture<T>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public T get() {
                return value;
            }

            @Override
            public T get(long timeout, TimeUnit unit) {
                return value;
            }

            @Override
            public Signal<Supplier<T>> notify(Consumer<Supplier<T>> callback) {
                callback.accept(Functional.singleton(value));
                return this;
            }
        };
    }

    /**
     * Finished future for a failure: both get methods throw e itself, and notify passes the
     * callback Functional.thrower(e) at once.
     */
    public static <T> SignallingFuture<T> failedFuture(final RuntimeException e) {
        return new SignallingFuture<T>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public T get() {
                throw e;
            }

            @Override
            public T get(long timeout, TimeUnit unit) {
                throw e;
            }

            @Override
            public Signal<Supplier<T>> notify(Consumer<Supplier<T>> callback) {
                callback.accept(Functional.thrower(e));
                return this;
            }
        };
    }

    public static SignallingExecutor signallingExecutor(Executor backer) {
        return new SignallingExecutorDecoratorImpl(backer);
    }

    /**
     * Runs processor on each item through executor and returns the outputs in input order, because
     * the task for item i writes outputs[i]. Each completion callback counts the latch down
     * whether its task failed or not, so failures never cause a timeout; they are gathered and
     * thrown together. For [a, b] the result is [processor(a), processor(b)]; an empty list gives
     * a zero latch and an empty result at once.
     */
    public static <I, O> List<O> spreadAndCollect(SignallingExecutor executor, int waitTime, TimeUnit waitUnit, List<I> items, final Function<I, O> processor) throws BatchException {
        // Snapshot, so later changes to items cannot shift the indexes the tasks read.
        final List<I> itemCopy = new ArrayList<>(items);
        final Object[] outputs = new Object[itemCopy.size()];
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch latch = new CountDownLatch(outputs.length);
        for (int i = 0; i < outputs.length; i++) {
            final int idx = i;
            executor.submit(() -> outputs[idx] = processor.apply(itemCopy.get(idx))).notify(item -> {
                try {
                    item.get();
                } catch (RuntimeException e) {
                    failures.add(e);
                }
                latch.countDown();
            });
        }
        try {
            // await returns false if the count has not reached zero in time; tasks that are still
            // running are not stopped.
            if (!latch.await(waitTime, waitUnit)) {
                throw new BatchException("Timed out waiting for all threads to finish!");
            }
            if (!failures.isEmpty()) {
                throw new BatchException("One or more elements failed", failures);
            }
            return (List<O>) Arrays.asList(outputs);
        } catch (InterruptedException e) {
            throw new BatchException("Interrupted while waiting for threads to finish", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T threadpoolDelegate(final T delegate, final SignallingExecutor executor) {
        return (T) Proxy.newProxyInstance(delegate.getClass().getClassLoader(), delegate.getClass().getInterfaces(),
                (proxy, method, args) -> {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                method.invoke(delegate, args);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                PLog.wtf(TAG, "Failed to invoke delegate method", e);
                            }
                        }
                    });
                    return null;
                });
    }

    private SignallingExecutors() {}

    static class SignallingExecutorDecoratorImpl implements SignallingExecutor {
        private final Executor executor;

        SignallingExecutorDecoratorImpl(Executor executor) {
            this.executor = executor;
        }


        @Override
        public SignallingFuture<Void> submit(Runnable request) {
            return submit(Functional.supplierFor(request));
        }

        /**
         * The task completes the future with its result or with any RuntimeException it throws;
         * the future is returned without waiting for the task.
         */
        @Override
        public <T> SignallingFuture<T> submit(Supplier<T> request) {
            final SettableSignallingFuture<T> future = new SettableSignallingFuture<>();
            executor.execute(() -> {
                try {
                    future.set(request.get());
                } catch (RuntimeException e) {
                    future.setException(e);
                }
            });
            return future;
        }

        /**
         * Both do nothing, so the backing Executor keeps running.
         */
        @Override
        public void kill() {}

        @Override
        public void close() {}
    }
}
