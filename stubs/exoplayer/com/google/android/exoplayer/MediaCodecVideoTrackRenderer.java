// Stand-in for ExoPlayer v1's MediaCodecVideoTrackRenderer, written from this project's calls. It keeps the surface
// it is given; with no decoding there are no frames to draw on it.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Message with the {@link Surface} to render to, or null for none. */
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);
    }

    private volatile Surface surface;

    /**
     * A decoder would use the context, and send its events to the listener on the handler; this stand-in
     * decodes nothing, so there are none.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, Handler eventHandler,
                                        EventListener eventListener) {
        super(source);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            // Only stored; unlike ExoPlayer, which reports the first frame drawn through
            // onDrawnToSurface, this never calls it.
            surface = (Surface) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }
}
