/*
 * Updates run only when the caller invokes update. Registered Updatable delegates are kept by a
 * RegisteringRepeater, and each update call is passed to the Updatable that the repeater returns;
 * start and stop do nothing.
 */
package com.quadafen.concurrent;

import com.quadafen.mgmt.RegisteringRepeater;
import com.quadafen.mgmt.Updatable;

public class ManualUpdater implements Updater {

    private final RegisteringRepeater<Updatable> repeater = new RegisteringRepeater<>(Updatable.class);

    @Override
    public void start() {
        // Trivial
    }

    @Override
    public void stop() {
        // Trivial
    }

    public void update() {
        // Runs on the calling thread, once per call.
        repeater.get().update();
    }

    @Override
    public void registerDelegate(Updatable delegate) {
        repeater.registerDelegate(delegate);
    }

    @Override
    public void unregisterDelegate(Updatable delegate) {
        repeater.unregisterDelegate(delegate);
    }

    @Override
    public void close() {
        repeater.close();
    }
}
