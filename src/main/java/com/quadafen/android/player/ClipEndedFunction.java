package com.quadafen.android.player;

import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.functional.Function;

final class ClipEndedFunction implements Function {
    private final PlayheadPosition.Absolute absolute;
    private ClipEndedFunction (PlayheadPosition.Absolute absolute) {
        this.absolute = absolute;
    }
    
    private static Function createFor(PlayheadPosition.Absolute absolute) {
        return new ClipEndedFunction (absolute);
    }
    
    public static Function create(PlayheadPosition.Absolute absolute) {
        return new ClipEndedFunction (absolute);
    }

	
    @Override
    public Object apply(Object arg0) {
        return StaticContentPlayerAdaptor.handleClipEnded(absolute, (PlayheadPosition.Absolute)arg0);
        
    }
	

}
