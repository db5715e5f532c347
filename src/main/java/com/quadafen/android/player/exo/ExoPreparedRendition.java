package com.quadafen.android.player.exo;

import com.google.android.exoplayer.hls.HlsSampleSource;
import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.concurrent.SignallingFuture;

/**
 * A rendition prepared for ExoPlayer: its sample source, once the master playlist is in.
 */
public interface ExoPreparedRendition extends PreparedRendition {
    /**
     * Takes the sample source prepared for this rendition; each later call prepares a fresh one.
     */
    SignallingFuture<HlsSampleSource> consume();
}
