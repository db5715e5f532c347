// Stand-in for ExoPlayer v1's HlsSampleSource, written from this project's calls. Preparing it loads the first
// variant's media playlist, on a thread of its own, to learn the stream's duration; no samples are loaded.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public final class HlsSampleSource implements SampleSource {

    private final HlsChunkSource chunkSource;
    private boolean loading;
    private boolean prepared;
    private IOException error;
    private long durationUs;

    /** Chunks would load under the load control, taking up to bufferSizeContribution bytes; not here. */
    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
    }

    /** Starts loading the media playlist (at the first call); the position would pick the first chunk. */
    @Override
    public synchronized boolean prepare(long positionUs) {
        if (!prepared && !loading && error == null) {
            loading = true;
            final Thread loader = new Thread(this::load, "HlsSampleSource");
            loader.setDaemon(true);
            loader.start();
        }
        return prepared;
    }

    private void load() {
        try {
            final HlsMediaPlaylist playlist = chunkSource.loadMediaPlaylist();
            synchronized (this) {
                durationUs = playlist.live ? -1 : playlist.durationUs;
                prepared = true;
            }
        } catch (IOException e) {
            synchronized (this) {
                error = e;
            }
        } finally {
            synchronized (this) {
                loading = false;
            }
        }
    }

    @Override
    public synchronized void maybeThrowError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    @Override
    public synchronized long getDurationUs() {
        return durationUs;
    }
}
