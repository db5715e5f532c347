/*
 * Runs work on the thread of a Looper it is given, without owning that thread. Callers already on
 * the looper thread get the supplier run inline and an already-finished future. Other callers get
 * a future that a task posted through the WeakHandler completes later. Both close and kill only
 * close the handler; the wrapper never quits the looper.
 */
package com.quadafen.android.concurrent;

import android.os.Looper;

import com.quadafen.concurrent.SettableSignallingFuture;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Supplier;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.Functional;
import com.quadafen.util.PlayerException;

public class LooperExecutorWrapper implements LooperExecutor {

    private final WeakHandler handler;
    private final Looper looper;

    public LooperExecutorWrapper(Looper looper) {
        this.looper = looper;
        this.handler = new WeakHandler(looper);
    }

    @Override
    public Looper getLooper() {
        return looper;
    }

    @Override
    public boolean isCurrent() {
        // Identity comparison against the looper's thread, so it is true only for the single
        // thread running this looper.
        return Thread.currentThread() == looper.getThread();
    }

    @Override
    public void checkCurrent() {
        if (false == isCurrent()) {
            throw PlayerException
                    .make(ErrorCode.GENERAL_ERROR)
                    .addMessage("Action scheduled on wrong thread")
                    .setLevel(PlayerException.Level.FATAL)
                    .fillInStackTrace();
        }
    }

    @Override
    public SignallingFuture<Void> submit(Runnable runnable) {
        return submit(Functional.supplierFor(runnable));
    }

    @Override
    public <T> SignallingFuture<T> submit(Supplier<T> supplier) {
        // On the looper thread the supplier runs at once instead of being queued, so the returned
        // future is already done and a caller on that thread never waits on work queued behind
        // itself.
        if (isCurrent()) {
            try {
                return SignallingExecutors.completedFuture(supplier.get());
            } catch (RuntimeException exc) {
                return SignallingExecutors.failedFuture(exc);
            }
        }
        else {
            SettableSignallingFuture<T> future = new SettableSignallingFuture<>();
            handler.post(() -> {
                try {
                    future.set(supplier.get());
                } catch (RuntimeException exc) {
                    // Failures inside the posted task are delivered through the future and do not
                    // reach the looper thread.
                    future.setException(exc);
                }
            });
            return future;
        }
    }

    @Override
    public void kill() {
        // Killing is no stronger than closing here.
        close();
    }

    @Override
    public void close() {
        handler.close();
    }
}
