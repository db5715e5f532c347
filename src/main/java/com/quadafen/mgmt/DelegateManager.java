/*
 * Records which delegate each delegator was given, so that all bindings can be undone together.
 * register checks both arguments, hands the delegate to the delegator and remembers the pair.
 * unregister removes the pair and passes the stored delegate back to unregisterDelegate, and close
 * unregisters every delegator.
 */
package com.quadafen.mgmt;

import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DelegateManager implements SafeCloseable {

    private final String TAG;
    private final Map<Delegator<?>, Object> bindings;

    {
        TAG = Utils.generateTagFor(this);
        bindings = new ConcurrentHashMap<>();
    }

    public <T> void register(Delegator<T> delegator, T delegate) {
        PLog.d(TAG, String.format("Registering delegate %s to delegator %s",
                Utils.requireArgument("delegate", delegate), Utils.requireArgument("delegator", delegator)));
        delegator.registerDelegate(delegate);
        bindings.put(delegator, delegate);
    }

    @SuppressWarnings("unchecked")
    public <T> void unregister(Delegator<T> delegator) {
        PLog.d(TAG, String.format("Unbinding delegate from delegator %s", Utils.requireArgument("delegator", delegator)));
        Utils.requireArgument("delegator", delegator);
        final T del = (T) bindings.remove(delegator);
        if(del != null) {
            delegator.unregisterDelegate(del);
        }

    }

    @Override
    public void close() {
        // Iterates a snapshot of the keys, because unregister removes them from the map one by
        // one.
        for(Delegator delegator : new HashSet<>(bindings.keySet())) {
            unregister(delegator);
        }
    }
}
