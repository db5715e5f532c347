// Stand-in for ExoPlayer v1's Variant: one #EXT-X-STREAM-INF of a master playlist.
package com.google.android.exoplayer.hls;

public final class Variant {

    /** The media playlist's URL, as written (maybe relative). */
    public final String url;
    public final int bandwidth;
    /** -1 when the playlist doesn't say. */
    public final int width;
    public final int height;
    /** null when the playlist doesn't say. */
    public final String codecs;

    public Variant(String url, int bandwidth, int width, int height, String codecs) {
        this.url = url;
        this.bandwidth = bandwidth;
        this.width = width;
        this.height = height;
        this.codecs = codecs;
    }
}
