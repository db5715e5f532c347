package com.quadafen.util;

import com.quadafen.concurrent.Signal;

public interface ConnectionMonitor {
    boolean isConnected();

    //raises the new status each time it changes
    Signal<Boolean> connectionStatusChanged();
}
