/*
 * Declares how renditions are pre-buffered. Implementations prepare a rendition to play from a
 * given position, with or without an instrumentation session. They return a prepared rendition and
 * report completion to a delegate.
 */
package com.quadafen.android.player.rendition;

import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.mgmt.Delegator;

import java.util.concurrent.TimeUnit;

/**
 * Responsible for pre-buffering renditions.
 */
public interface BufferController<T extends PreparedRendition> extends Delegator<BufferController.Delegate> {
    /**
     * The position is read in the given units.
     */
    T prepare(VMNRendition rendition, long position, TimeUnit units);

    T prepare(InstrumentationSession instrumentationSession, VMNRendition rendition, long position, TimeUnit units);

    interface Delegate {
        void renditionPrepared(VMNRendition rendition, long position, TimeUnit units);
    }
}
