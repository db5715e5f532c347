/*
 * Owns a dedicated HandlerThread that is started in the constructor and registered with the
 * collection monitor. Work goes in through submit, which runs inline when called on that thread.
 * Otherwise submit posts a task that completes the returned future and logs queue delay and run
 * time. close stops the thread, letting already-due messages run where the platform allows it.
 * kill interrupts the thread and quits it at once before calling close.
 */
package com.quadafen.android.concurrent;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quadafen.concurrent.SettableSignallingFuture;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Supplier;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.CollectionMonitor;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.Functional;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

public class SelfLooperExecutor implements LooperExecutor {

    /**
     * Generated once per instance and reused as the thread-name prefix, the monitor label and the
     * toString result.
     */
    private final String                               TAG = Utils.generateTagFor(this);
    private final HandlerThread                        thread;
    private final Handler                              backgroundHandler;

    public SelfLooperExecutor(String name, CollectionMonitor collectionMonitor, Thread.UncaughtExceptionHandler handler) {
        Utils.requireArgument("name", name);
        Utils.requireArgument("collectionMonitor", collectionMonitor);
        thread = new HandlerThread(TAG + "/"  + name);
        // The thread must be started before getLooper, which waits for a running HandlerThread to
        // prepare its looper.
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
        if (handler != null) {
            // Installed after start, so the handler is not yet in place during the thread's first
            // moments.
            thread.setUncaughtExceptionHandler(handler);
        }
        collectionMonitor.watch(this, TAG);
    }

    public SelfLooperExecutor(String name, CollectionMonitor collectionMonitor) {
        this(name, collectionMonitor, null);
    }

    @Override
    public boolean isCurrent() {
        // True only on this executor's own HandlerThread.
        return Thread.currentThread().equals(thread);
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
    public Looper getLooper() {
        return thread.getLooper();
    }

    @Override
    public SignallingFuture<Void> submit(Runnable runnable) {
        return submit(Functional.supplierFor(runnable));
    }

    @Override
    public <T> SignallingFuture<T> submit(Supplier<T> supplier) {
        if (isCurrent()) {
            try {
                return SignallingExecutors.completedFuture(supplier.get());
            } catch (RuntimeException exc) {
                return SignallingExecutors.failedFuture(exc);
            }
        }
        else {
            // Captured on the caller's thread so the start log shows time spent queued: posted at
            // 1000 ms and started at 1040 ms gives a 40 ms delay.
            final long queueTime = System.currentTimeMillis();
            final SettableSignallingFuture<T> future = new SettableSignallingFuture<>();
            backgroundHandler.post(() -> {
                final long startTime = System.currentTimeMillis();
                try {
                    PLog.v(TAG, String.format("Starting operation on control thread [%s; %d ms delay]", supplier, System.currentTimeMillis() - queueTime));
                    T result = supplier.get();
                    future.set(result);
                } catch (RuntimeException exc) {
                    // RuntimeExceptions complete the future exceptionally; other Throwables escape
                    // to the thread and its uncaught exception handler.
                    future.setException(exc);
                }
                finally {
                    PLog.v(TAG, String.format("Ended operation on control thread [%s; %d ms execute]", supplier, System.currentTimeMillis() - startTime));
                }
            });
            return future;
        }
    }

    @Override
    public void kill() {
        PLog.w(TAG, "Control thread killed");
        // quit discards pending messages, so futures of tasks not yet started are never completed;
        // the close call that follows then asks the same thread to quit again.
        thread.interrupt();
        thread.quit();
        close();
    }

    @Override
    public void close() {
        PLog.i(TAG, "Control thread disposed");
        // quitSafely, available from API 18, lets messages that are already due finish; older
        // versions fall back to dropping all pending messages.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            thread.quitSafely();
        }else {
            thread.quit();
        }
    }

    @Override
    public String toString() {
        return TAG;
    }
}
