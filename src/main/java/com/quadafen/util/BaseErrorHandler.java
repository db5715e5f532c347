/*
 * Logs each PlayerException, then passes it to the RegisteringRepeater's Delegate view;
 * registration and close are forwarded to that repeater.
 */
package com.quadafen.util;

import com.quadafen.log.PLog;
import com.quadafen.mgmt.RegisteringRepeater;

public class BaseErrorHandler implements ErrorHandler {

    /**
     * Includes the identity hash; see Utils.generateTagFor.
     */
    private final String TAG = Utils.generateTagFor(this);

    private final RegisteringRepeater<Delegate> repeater = new RegisteringRepeater<>(Delegate.class);

    @Override
    public void fail(PlayerException exception) {
        // Logged before delegates run, so the failure is recorded even if one of them throws.
        PLog.e(TAG, "Player failure: " + exception.getMessage(), exception);
        repeater.get().exceptionOccurred(exception);
    }

    @Override
    public void registerDelegate(Delegate delegate) {
        repeater.registerDelegate(delegate);
    }

    @Override
    public void unregisterDelegate(Delegate delegate) {
        repeater.unregisterDelegate(delegate);
    }

    @Override
    public void close() {
        repeater.close();
    }
}
