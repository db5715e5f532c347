// Stand-in for ExoPlayer v1's MediaCodecUtil: only its checked DecoderQueryException, which this project catches.
package com.google.android.exoplayer;

public final class MediaCodecUtil {

    /** The device's decoders could not be queried. */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super(cause);
        }
    }

    private MediaCodecUtil() {
    }
}
