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
    T prepare(VMNRendition rendition, long timeout, TimeUnit timeoutUnit);

    T prepare(InstrumentationSession instrumentationSession, VMNRendition rendition, long timeout, TimeUnit timeoutUnit);

    interface Delegate {
        void renditionPrepared(VMNRendition renditionDescription, long timeout, TimeUnit timeoutUnit);
    }
}
