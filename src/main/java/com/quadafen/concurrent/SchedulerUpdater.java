/*
 * Calls every registered Updatable periodically on a Scheduler. start runs one pass at once, and
 * each pass reposts itself after the interval while running is true. stop only clears the flag, so
 * a pass already pending still fires but does nothing and does not repost. Registration locks the
 * set, and each pass works on a snapshot copy.
 */
package com.quadafen.concurrent;

import com.quadafen.log.PLog;
import com.quadafen.mgmt.Updatable;
import com.quadafen.util.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SchedulerUpdater implements Updater {
    private final String TAG = Utils.generateTagFor(this);

    private final Scheduler scheduler;
    private final long updateInterval;

    /**
     * Volatile so that a change made by start or stop on one thread is seen by a pass running on
     * another.
     */
    private volatile boolean running;
    private final Set<Updatable> updatables = new HashSet<>();

    private final Runnable updateLooper = new Runnable() {
        @Override
        public void run() {
            if (running) {
                try {
                    final Set<Updatable> copy;
                    synchronized (updatables) {
                        copy = new HashSet<>(updatables);
                    }
                    for (Updatable u : copy) {
                        try {
                            u.update();
                        } catch (RuntimeException e) {
                            PLog.w(TAG, String.format("update() for %s failed", u.toString()), e);
                        }
                    }
                } finally {
                    // Rechecked because stop may have been called during the pass; repostDelayed
                    // also removes any other pending copy of the looper first.
                    if (running) {
                        scheduler.repostDelayed(updateLooper, updateInterval);
                    }
                }
            }
        }
    };

    public SchedulerUpdater(Scheduler scheduler, long interval, TimeUnit unit) {
        this.scheduler = scheduler;
        // Example: interval 2 with SECONDS gives 2000 ms; convert truncates, so 500 MICROSECONDS
        // gives 0.
        this.updateInterval = TimeUnit.MILLISECONDS.convert(interval, unit);
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            // The first pass runs synchronously on the caller's thread; later passes run wherever
            // the scheduler runs them.
            updateLooper.run();
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void registerDelegate(Updatable client) {
        synchronized (updatables) {
            updatables.add(client);
        }
    }

    @Override
    public void unregisterDelegate(Updatable client) {
        synchronized (updatables) {
            updatables.remove(client);
        }
    }

    @Override
    public void close() {
        // Only the delegates are cleared; running is left as it is, so passes keep rescheduling
        // over an empty set.
        synchronized (updatables) {
            updatables.clear();
        }
    }

    @Override
    public String toString() {
        return TAG;
    }
}
