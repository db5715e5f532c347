// Stand-in for ExoPlayer v1's HlsMediaPlaylist: the parts of a media playlist this stand-in uses.
package com.google.android.exoplayer.hls;

/** A playlist of media segments (#EXTINF). */
public final class HlsMediaPlaylist extends HlsPlaylist {

    /** The sum of the segments' durations. */
    public final long durationUs;
    /** No #EXT-X-ENDLIST: the playlist grows, and its stream has no duration yet. */
    public final boolean live;

    public HlsMediaPlaylist(String baseUri, long durationUs, boolean live) {
        super(baseUri);
        this.durationUs = durationUs;
        this.live = live;
    }
}
