// Stand-in for ExoPlayer v1's TrackRenderer, written from this project's calls.
package com.google.android.exoplayer;

/** Renders one kind of track from a {@link SampleSource}. The engine prepares the sources of its renderers. */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    private final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    final SampleSource getSource() {
        return source;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // no messages by default
    }
}
