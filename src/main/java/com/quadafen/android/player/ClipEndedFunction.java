/*
 * Captures one absolute playhead position at creation and, when applied to a clip-end position,
 * passes both to StaticContentPlayerAdaptor.handleClipEnded and returns that result.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.functional.Function;

final class ClipEndedFunction implements Function<PlayheadPosition.Absolute, Boolean> {
    private final PlayheadPosition.Absolute absolute;
    private ClipEndedFunction (PlayheadPosition.Absolute absolute) {
        this.absolute = absolute;
    }
    
    public static Function<PlayheadPosition.Absolute, Boolean> create(PlayheadPosition.Absolute absolute) {
        return new ClipEndedFunction (absolute);
    }

	
    @Override
    public Boolean apply(PlayheadPosition.Absolute clipEnd) {
        // Argument order matters: the position captured in create goes first and the applied
        // clip-end position second.
        return StaticContentPlayerAdaptor.handleClipEnded(absolute, clipEnd);
        
    }
	

}
