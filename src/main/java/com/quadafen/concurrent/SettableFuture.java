/*
 * A Future whose result or runtime exception is supplied from outside, through set or
 * setException.
 */
package com.quadafen.concurrent;

import java.util.concurrent.Future;

public interface SettableFuture<T> extends Future<T> {
    public void set(T result);
    public void setException(RuntimeException exception);
}
