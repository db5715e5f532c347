// Stand-in for ExoPlayer v1's MetadataTrackRenderer, written from this project's calls. It would parse the source's
// metadata samples and hand them to the renderer on its Looper; this stand-in loads no samples, so it hands none.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public final class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
                                 MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
        // Ignores all but the source; ExoPlayer keeps them to deliver metadata.
        super(source);
    }
}
