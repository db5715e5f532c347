/*
 * Declares an executor tied to an Android Looper whose owning thread callers can query or enforce.
 */
package com.quadafen.android.concurrent;

import android.os.Looper;

import com.quadafen.concurrent.SignallingExecutor;

public interface LooperExecutor extends SignallingExecutor {

    Looper getLooper();

    boolean isCurrent();

    void checkCurrent();

}
