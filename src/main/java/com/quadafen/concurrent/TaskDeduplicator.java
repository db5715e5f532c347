/*
 * Shares one task per key. Repeat requests get the existing future until it has been done for
 * longer than the age threshold, and update removes entries whose age exceeds that threshold.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Supplier;
import com.quadafen.mgmt.Updatable;
import com.quadafen.util.Functional;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TaskDeduplicator implements Updatable {
    private final Map<Object, TimedSignallingFuture<?>> liveRequests = new ConcurrentHashMap<>(10);
    private final SignallingExecutor executor;
    private final long ageThreshold;

    public TaskDeduplicator(SignallingExecutor executor, long ageThreshold, TimeUnit unit) {
        this.executor = executor;
        // Stored in milliseconds: a threshold of 2 SECONDS becomes 2000.
        this.ageThreshold = TimeUnit.MILLISECONDS.convert(ageThreshold, unit);
    }

    public SignallingFuture<Void> scheduleUniquely(Object key, Runnable request) {
        return scheduleUniquely(key, Functional.supplierFor(request));
    }

    public <T> SignallingFuture<T> scheduleUniquely(Object key, Supplier<T> request) {
        synchronized (liveRequests) {
            TimedSignallingFuture<?> future = liveRequests.get(key);
            SignallingFuture<T> result = (SignallingFuture<T>) future;
            // && binds tighter than ||, so a new task is submitted only when the key is absent, or
            // when its future is done and its completed age exceeds the threshold; a task still
            // running is reused.
            if (result == null || future.isDone() && future.getCompletedAge() > ageThreshold) {
                result = executor.submit(request);
                liveRequests.put(key, new TimedSignallingFuture<>(result));
            }
            return result;
        }
    }

    @Override
    public void update() {
        // Iterates over a snapshot of the keys so entries can be removed during the loop, and
        // takes the lock for each key to stay consistent with scheduleUniquely.
        for (Object key : new HashSet<>(liveRequests.keySet())) {
            synchronized (liveRequests) {
                TimedSignallingFuture<?> future = liveRequests.get(key);
                if (future.getAge() > ageThreshold) {
                    liveRequests.remove(key);
                }
            }
        }
    }
}
