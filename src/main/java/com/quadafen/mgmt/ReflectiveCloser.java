/*
 * Releases everything an object owns, by reflection. On the first close it walks the object's
 * class and each superclass below Object, reads every field marked with Owned and passes its value
 * to release. release closes SafeCloseable values and recurses into collections, into map keys and
 * values, and into present Optionals. Later close calls do nothing, and field access failures are
 * gathered and thrown together as one BatchException after the walk.
 */
package com.quadafen.mgmt;

import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReflectiveCloser implements SafeCloseable {

    private static final String TAG = ReflectiveCloser.class.getSimpleName();

    private final AtomicBoolean disposed;
    private final Object object;
// ------------------------------------------>> INSTANCE INITIALIZATION
    {
        disposed = new AtomicBoolean(false);
    }
// ------------------------------------------>> INSTANCE INITIALIZATION
// ------------------------------------------>> CONSTRUCTOR
    public ReflectiveCloser(Object object) {
        this.object = object;
    }
// ------------------------------------------>> CONSTRUCTOR
// ------------------------------------------>> METHODS
    @Override
    public void close() {
        final ArrayList<Exception> exceptions = new ArrayList<>();
        // compareAndSet lets only the first caller, even across threads, perform the release walk.
        if(disposed.compareAndSet(false, true)) {
            Class hierarchyLevel = object.getClass();
            while (hierarchyLevel != null) {
                for (Field field : hierarchyLevel.getDeclaredFields()) {
                    if (field.getAnnotation(Owned.class) != null) {
                        field.setAccessible(true);
                        try {
                            release(field.get(object));
                        } catch (IllegalAccessException e) {
                            exceptions.add(new RuntimeException("Could not release " + object.getClass().getName(), e));
                        }
                    }
                }
                hierarchyLevel = hierarchyLevel.getSuperclass();
                // Ends the walk before Object, so only the object's own class chain is scanned.
                if(hierarchyLevel == Object.class) hierarchyLevel = null;
            }
        }
        if(!exceptions.isEmpty()) {
            throw new BatchException(exceptions.toArray(new Throwable[0]));
        }
    }

    final void release(Object o) {
        // Nested ReflectiveCloser instances are skipped here, and a SafeCloseable that is also a
        // Collection is closed rather than iterated.
        if(o != null && o instanceof SafeCloseable && !(o instanceof ReflectiveCloser)) {
            PLog.v(TAG, "Disposing of object " + o);
            ((SafeCloseable) o).close();
        } else if (o instanceof Collection) {
            for (Object each : (Collection) o) {
                release(each);
            }
        } else if (o instanceof Map) {
            final Set<Map.Entry> set = ((Map) o).entrySet();
            for (Map.Entry entry : set) {
                release(entry.getKey());
                release(entry.getValue());
            }
        } else if (o instanceof Optional) {
            ((Optional<Object>) o).with(this::release);
        }
    }
    // ------------------------------------------>> METHODS
}
