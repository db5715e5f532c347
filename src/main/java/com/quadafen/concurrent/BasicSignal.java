/*
 * Keeps a list of weakly held consumer callbacks and hands each raised value to them in
 * registration order. A callback that nothing else references may be collected; its binding is
 * then dropped on the next raise. Every read or write of the list locks on the list itself.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.Resettable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BasicSignal<O> implements Signal<O>, Resettable {

    private static final String TAG = BasicSignal.class.getSimpleName();

    /**
     * Pairs a weak reference to a callback with whether it is removed after its first raise; the
     * one-argument constructor makes a repeating binding.
     */
    static class SignalBinding<O> {
        private final boolean oneShot;
        private final WeakReference<Consumer<O>> callback;

        SignalBinding(Consumer<O> callback) {
            this.callback = new WeakReference<>(callback);
            this.oneShot = false;
        }

        SignalBinding(Consumer<O> callback, boolean oneShot) {
            this.callback = new WeakReference<>(callback);
            this.oneShot = oneShot;
        }
    }

    public enum RetentionPolicy {
        // Callback is dropped after the first raise (fires at most once)
        OneShot,

        // Callback will live until removed (may fire any number of times)
        MultiShot
    }

    private final List<SignalBinding<O>> bindings = new LinkedList<>();

    public void notify(Consumer<O> callback, RetentionPolicy retentionPolicy) {
        final SignalBinding<O> binding = new SignalBinding<>(callback, retentionPolicy == RetentionPolicy.OneShot);
        synchronized (bindings) {
            bindings.add(binding);
        }
    }

    @Override
    public Signal<O> notify(Consumer<O> callback) {
        this.notify(callback, RetentionPolicy.MultiShot);
        return this;
    }

    public void unbind(Consumer<O> callback) {
        synchronized (bindings) {
            for (SignalBinding<O> binding : bindings) {
                Consumer<O> cb;
                // Matching is by identity, so an equal but distinct consumer is not unbound; only
                // the first match is removed, and the break stops the for-each right after the
                // list has changed.
                if ((cb = binding.callback.get()) != null && cb == callback) {
                    bindings.remove(binding);
                    break;
                }
            }
        }
    }

    public void raise(O signal) {
        synchronized (bindings) {
            // Iterating a copy lets bindings.remove below change the real list without breaking
            // this loop; callbacks run while the lock is still held.
            final Iterator<SignalBinding<O>> i = new ArrayList<>(bindings).iterator();
            while (i.hasNext()) {
                SignalBinding<O> b = i.next();
                Consumer<O> callback;
                if ((callback = b.callback.get()) == null) {
                    PLog.i(TAG, "Weak signalling binding dropped when attempting to raise basic signal.");
                } else {
                    try {
                        callback.accept(signal);
                    } catch (Throwable t) {
                        PLog.i(TAG, "Uncaught exception while handling signal callbacks", t);
                    }
                }

                // Bindings whose callback was collected are pruned here, together with one-shot
                // bindings that have just fired.
                if (b.oneShot || callback == null) {
                    bindings.remove(b);
                }
            }
        }
    }

    @Override
    public boolean isClean() {
        return false;
    }

    @Override
    public void reset() {
        synchronized (bindings) {
            bindings.clear();
        }
    }

    public void close() {
        reset();
    }
}
