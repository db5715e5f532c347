package com.quadafen.concurrent;

import com.quadafen.functional.Supplier;
import com.quadafen.mgmt.SafeCloseable;

/**
 * Interface definition for an object that exposes a thread pool-like API with a little bit of flavor on top.
 */
public interface SignallingExecutor extends SafeCloseable {
    /**
     * The returned future signals its subscribers when the request finishes.
     */
    SignallingFuture<Void> submit(Runnable request);
    <T> SignallingFuture<T> submit(Supplier<T> request);

    void kill();
}
