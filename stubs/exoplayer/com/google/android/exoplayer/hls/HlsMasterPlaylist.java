// Stand-in for ExoPlayer v1's HlsMasterPlaylist, written from this project's calls.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/** A playlist of variants (#EXT-X-STREAM-INF). */
public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<Variant> variants;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
        super(baseUri);
        this.variants = Collections.unmodifiableList(variants);
    }
}
