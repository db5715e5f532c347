/*
 * Static helpers: an executor that runs each task on the calling thread, and a wrapper turning
 * InterruptedException into an unchecked ConcurrentException.
 */
package com.quadafen.concurrent;

import java.util.concurrent.Executor;

public final class Concurrency {

    public static Executor sameThreadExecutor() {
        return Runnable::run;
    }

    public static ConcurrentException uncheckedFor(InterruptedException e) {
        return new ConcurrentException(e);
    }

    private Concurrency() { }
}
