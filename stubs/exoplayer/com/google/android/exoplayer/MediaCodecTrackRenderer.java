// Stand-in for ExoPlayer v1's MediaCodecTrackRenderer, written from this project's calls. Nothing is decoded here.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** A decoder could not be set up. */
    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
