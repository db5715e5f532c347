/*
 * Accepts delegates to register and later unregister, and is itself closeable.
 */
package com.quadafen.mgmt;

public interface Delegator<T> extends SafeCloseable {

    void registerDelegate(T delegate);
    void unregisterDelegate(T delegate);
}
