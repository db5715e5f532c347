// Stand-in for ExoPlayer v1's HlsPlaylist, written from this project's calls.
package com.google.android.exoplayer.hls;

/** An HLS playlist: a master playlist of variants, or a media playlist of segments. */
public abstract class HlsPlaylist {

    /** The URL the playlist came from; its relative URLs resolve against it. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
