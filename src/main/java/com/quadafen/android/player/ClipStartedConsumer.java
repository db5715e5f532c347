/*
 * A stateless singleton that forwards each instrumentation session it receives to
 * StaticContentPlayerAdaptor.handleClipStarted.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.functional.Consumer;

final class ClipStartedConsumer implements Consumer<InstrumentationSession> {
    private static final ClipStartedConsumer instance = new ClipStartedConsumer ();
    private ClipStartedConsumer () {

    }
    
    /**
     * Returns the same shared instance on every call, since the consumer holds no state of its
     * own.
     */
    public static Consumer<InstrumentationSession> create() {
        return instance;
    }

    @Override
    public void accept(InstrumentationSession instrSession) {
        StaticContentPlayerAdaptor.handleClipStarted(instrSession);
        
    }
	

}
