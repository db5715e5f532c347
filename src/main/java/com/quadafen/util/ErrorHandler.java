/*
 * Takes player failures and lets Delegates register to hear of them.
 */
package com.quadafen.util;

import com.quadafen.mgmt.Delegator;

public interface ErrorHandler extends Delegator<ErrorHandler.Delegate> {

    void fail(PlayerException exception);

    interface Delegate {
        void exceptionOccurred(PlayerException exception);
    }
}
