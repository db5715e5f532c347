package com.quadafen.android.util;

import com.quadafen.functional.Supplier;
import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Memoizes values per key. Keys are held weakly, so an entry is kept only as long as its key is
 * referenced elsewhere.
 */
public class Memoized<K, V> {

    private static final String TAG = Memoized.class.getName();
    private final Object mutex = new Object();
    /**
     * Weak keys let an entry disappear once its key is otherwise unreachable, so the supplier may
     * run again for an equal key.
     */
    private final Map<K, V> memoPool = Collections.synchronizedMap(new WeakHashMap<>(1));
    private final Class<V> vClass;

    public Memoized(Class<V> vClass) {
        this.vClass = Utils.requireArgument("valueClass", vClass);
    }

    public V get(K key, Supplier<V> supplier) {
        // The check and the put share one lock, so the supplier runs at most once per present key.
        // A stored null still counts as present.
        synchronized (mutex) {
            if (!memoPool.containsKey(key)) {
                PLog.d(TAG, String.format("Constructing new instance of %s", vClass.getName()));
                memoPool.put(key, supplier.get());
            }
        }
        return memoPool.get(key);
    }
}
