// Stand-in for ExoPlayer v1's ExoPlaybackException, written from this project's calls.
package com.google.android.exoplayer;

/** Playback failed. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
