/*
 * Declares registration of a callback that receives values of type O, returning the signal for
 * chaining.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;

public interface Signal<O> {
    public Signal<O> notify(Consumer<O> callback);
}
