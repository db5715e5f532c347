// Stand-in for ExoPlayer v1's Eia608TrackRenderer, written from this project's calls. It would decode the source's
// EIA-608 captions into cues for the text renderer on its Looper; this stand-in loads no samples, so there are none.
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

public final class Eia608TrackRenderer extends TrackRenderer {

    public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        // Ignores the renderer and Looper, unlike ExoPlayer.
        super(source);
    }
}
