package com.quadafen.concurrent;

import com.quadafen.mgmt.Delegator;
import com.quadafen.mgmt.Updatable;

/**
 * Simple framework for running a set of {@link Updatable}s on a separate thread.
 *
 * @see #start()
 * @see #stop()
 */
public interface Updater extends Delegator<Updatable> {

    /**
     * Starts running the registered Updatables on a separate thread.
     */
    void start();

    void stop();
}
