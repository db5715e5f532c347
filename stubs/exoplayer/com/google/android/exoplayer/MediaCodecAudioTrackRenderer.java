// Stand-in for ExoPlayer v1's MediaCodecAudioTrackRenderer, written from this project's calls. Nothing is decoded.
package com.google.android.exoplayer;

import android.os.Handler;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** Decoder events would go to the handler; with nothing decoded there are none. */
    public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler) {
        super(source);
    }
}
