/*
 * Shares one pending or finished result among callers that ask for the same key. deduplicate looks
 * up a weakly held future for the key while locking the map. If that future is still reachable it
 * is returned; otherwise the supplier is submitted to the executor and the reference produced by
 * the closer is stored. Keys are held weakly as well. update and close delegate to the closer, and
 * close also empties the map.
 */
package com.quadafen.mgmt;

import com.quadafen.concurrent.Concurrency;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Supplier;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class Deduplicator<K,V> implements Updatable, SafeCloseable {

    private final Map<K,WeakReference<SignallingFuture<V>>> duplicates;
    private final SignallingExecutor executor;
    private final WeakReferenceCloser weakReferenceCloser;
// ------------------------------------------>> INSTANCE INITIALIZATION
    {
        duplicates = new WeakHashMap<>();
        weakReferenceCloser = new WeakReferenceCloser();
    }
// ------------------------------------------>> INSTANCE INITIALIZATION
// ------------------------------------------>> CONSTRUCTOR
    public Deduplicator(SignallingExecutor executor) {
        this.executor = executor;
    }

    public Deduplicator() {
        this(SignallingExecutors.signallingExecutor(Concurrency.sameThreadExecutor()));
    }
// ------------------------------------------>> CONSTRUCTOR
// ------------------------------------------>> METHODS
    public SignallingFuture<V> deduplicate(K key, Supplier<V> supplier) {
        synchronized (duplicates) {
            final WeakReference<SignallingFuture<V>> weakValue = duplicates.get(key);
            SignallingFuture<V> v;
            if(weakValue != null) {
                 // A cleared reference means the future was collected, so control falls through
                 // and the value is computed again.
                 if((v = weakValue.get()) != null) {
                     return v;
                 }
            }
            v = executor.submit(supplier::get);
            duplicates.put(key, weakReferenceCloser.produce(v));
            return v;
        }
    }

    @Override
    public void update() {
        weakReferenceCloser.update();
    }

    @Override
    public void close() {
        weakReferenceCloser.close();
        synchronized (duplicates) {
            duplicates.clear();
        }
    }
}
