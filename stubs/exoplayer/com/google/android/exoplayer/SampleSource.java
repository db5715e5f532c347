// Stand-in for ExoPlayer v1's SampleSource: what the engine prepares behind its renderers.
package com.google.android.exoplayer;

import java.io.IOException;

/** A source of media samples. This stand-in only prepares it (learns its duration); no samples are read. */
public interface SampleSource {

    /**
     * Starts preparing, or checks on it. Doesn't block.
     *
     * @return true once the source is prepared
     */
    boolean prepare(long positionUs);

    /** Throws the error that stopped preparation, if any. */
    void maybeThrowError() throws IOException;

    /** @return the duration in microseconds once prepared; -1 when unknown (live) */
    long getDurationUs();
}
