package com.quadafen.android.player;

import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.functional.Consumer;

final class ClipStartedConsumer implements Consumer {
    private static final ClipStartedConsumer instance = new ClipStartedConsumer ();
    private ClipStartedConsumer () {

    }
    
    public static Consumer create() {
        return instance;
    }

    @Override
    public void accept(Object arg0) {
        StaticContentPlayerAdaptor.handleClipStarted((InstrumentationSession)arg0);
        
    }
	

}
