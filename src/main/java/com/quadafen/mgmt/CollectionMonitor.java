/*
 * Logs when watched objects are reclaimed by the garbage collector. watch wraps each target in a
 * phantom reference tied to a shared queue and stores a message keyed by that reference. A
 * background thread, started in the constructor, polls the queue once per interval, removes the
 * message for each dequeued reference and logs it at verbose level. close stops the loop after its
 * current sleep, and finalize interrupts the thread if the monitor is dropped while still running.
 */
package com.quadafen.mgmt;

import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionMonitor implements SafeCloseable {

    private final String TAG;
    /**
     * Synchronized because watch writes from caller threads while the monitor thread removes
     * entries; holding each phantom reference here keeps it reachable so it can be enqueued.
     */
    private final Map<PhantomReference,String> messages;
    private final ReferenceQueue referenceQueue;
    private final AtomicBoolean running;
    private final Thread queueMonitorThread;
// ------------------------------------------>> INSTANCE INITIALIZATION
    {
        TAG = Utils.generateTagFor(this);
        messages = Collections.synchronizedMap(new HashMap<>());
        referenceQueue = new ReferenceQueue();
        running = new AtomicBoolean(true);
    }
// ------------------------------------------>> INSTANCE INITIALIZATION
// ------------------------------------------>> CONSTRUCTOR
    public CollectionMonitor(long pollInterval, TimeUnit unit) {
        final long interval = unit.toMillis(pollInterval);
        // the thread holds only these, not the monitor, so a dropped monitor can be finalized
        final String TAG = this.TAG;
        final Map<PhantomReference,String> messages = this.messages;
        final ReferenceQueue referenceQueue = this.referenceQueue;
        final AtomicBoolean running = this.running;
        queueMonitorThread = new Thread(() -> {
            while(running.get()) {
                // At most one reference is handled per sleep: with the default 500 ms, ten
                // collections at once take about five seconds to log.
                final PhantomReference ref = (PhantomReference) referenceQueue.poll();
                if(ref != null) {
                    final String message = messages.remove(ref);
                    if(message != null) PLog.v(TAG, "Object garbage collected: " + message);
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // interrupted: stop monitoring
                    break;
                }
            }
        }, TAG);
        queueMonitorThread.start();
    }

    public CollectionMonitor() {
        this(500, TimeUnit.MILLISECONDS);
    }
// ------------------------------------------>> CONSTRUCTOR
// ------------------------------------------>> METHODS
    public <T> PhantomReference<T> watch(T target, String message) {
        final PhantomReference<T> reference = new PhantomReference<>(target, referenceQueue);
        messages.put(reference, message);
        PLog.v(TAG, "Started monitoring GC on " + target);
        return reference;
    }

    @Override
    public void close() {
        running.set(false);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (running.get()) {
            queueMonitorThread.interrupt();
        }
    }
// ------------------------------------------>> METHODS
}
