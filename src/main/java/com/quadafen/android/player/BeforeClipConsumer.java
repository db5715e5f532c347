package com.quadafen.android.player;

import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.functional.Consumer;

final class BeforeClipConsumer implements Consumer {
    private static final BeforeClipConsumer instance = new BeforeClipConsumer ();
    private BeforeClipConsumer () {

    }
    
    public static Consumer create() {
        return instance;
    }

    @Override
    public void accept(Object arg0) {
          StaticContentPlayerAdaptor.handleBeforeClip((InstrumentationSession)arg0);
        
    }
	

}
