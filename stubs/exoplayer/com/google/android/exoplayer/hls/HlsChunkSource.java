// Stand-in for ExoPlayer v1's HlsChunkSource, written from this project's calls. It loads the media playlist of
// the first selected variant; it loads no chunks and doesn't adapt.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.net.URI;

public class HlsChunkSource {

    private final UriDataSource dataSource;
    private final String variantUrl;
    private final HlsPlaylistParser playlistParser = new HlsPlaylistParser();

    /**
     * @param playlist        the master playlist fetched from playlistUrl, or a media playlist played as its one variant
     * @param variantIndices  the variants of the master playlist to play; null for a media playlist
     * @param bandwidthMeter  would choose between the variants, and adaptiveMode how to switch; not used here
     */
    public HlsChunkSource(UriDataSource dataSource, String playlistUrl, HlsPlaylist playlist,
                          BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
        if (playlist instanceof HlsMediaPlaylist) {
            this.dataSource = dataSource;
            this.variantUrl = playlistUrl;
            return;
        }
        // Null variantIndices throws here for a master playlist; ExoPlayer instead takes null to
        // mean every variant.
        if (variantIndices.length == 0) {
            throw new IllegalArgumentException("No variant of " + playlistUrl + " selected");
        }
        this.dataSource = dataSource;
        final Variant variant = ((HlsMasterPlaylist) playlist).variants.get(variantIndices[0]);
        this.variantUrl = URI.create(playlist.baseUri).resolve(variant.url).toString();
    }

    /** Loads on the calling thread. */
    HlsMediaPlaylist loadMediaPlaylist() throws IOException {
        final HlsPlaylist playlist = new UriLoadable<>(variantUrl, dataSource, playlistParser).load();
        if (!(playlist instanceof HlsMediaPlaylist)) {
            throw new ParserException("Not a media playlist: " + variantUrl);
        }
        return (HlsMediaPlaylist) playlist;
    }
}
