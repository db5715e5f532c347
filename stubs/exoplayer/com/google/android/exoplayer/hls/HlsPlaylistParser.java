// Stand-in for ExoPlayer v1's HlsPlaylistParser, written from this project's calls.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an HLS playlist. One with #EXT-X-STREAM-INF tags is a master playlist: each tag and the URL on the next
 * line make a variant. Otherwise it is a media playlist: the #EXTINF durations add up to its duration, and it is
 * live unless it has #EXT-X-ENDLIST.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String INF = "#EXTINF:";
    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("(?:^|,)RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern CODECS = Pattern.compile("(?:^|,)CODECS=\"([^\"]*)\"");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new ParserException("Not an HLS playlist: no #EXTM3U header at " + connectionUrl);
        }
        final List<Variant> variants = new ArrayList<>();
        boolean master = false;
        String streamInf = null;
        long durationUs = 0;
        boolean ended = false;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(STREAM_INF)) {
                    master = true;
                    streamInf = line.substring(STREAM_INF.length());
                } else if (line.startsWith(INF)) {
                    final String value = line.substring(INF.length());
                    final int comma = value.indexOf(',');
                    durationUs += (long) (Double.parseDouble(comma < 0 ? value : value.substring(0, comma)) * 1_000_000);
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    ended = true;
                } else if (!line.isEmpty() && !line.startsWith("#") && streamInf != null) {
                    variants.add(variant(streamInf, line));
                    streamInf = null;
                }
            }
        } catch (NumberFormatException e) {
            throw new ParserException(e);
        }
        // A media playlist keeps only its total duration and whether it is live; ExoPlayer v1's
        // parser also keeps each segment, the media sequence and the target duration.
        return master ? new HlsMasterPlaylist(connectionUrl, variants) : new HlsMediaPlaylist(connectionUrl, durationUs, !ended);
    }

    private static Variant variant(String attributes, String url) throws ParserException {
        final Matcher bandwidth = BANDWIDTH.matcher(attributes);
        if (!bandwidth.find()) {
            throw new ParserException("#EXT-X-STREAM-INF without BANDWIDTH: " + attributes);
        }
        final Matcher resolution = RESOLUTION.matcher(attributes);
        final boolean sized = resolution.find();
        final Matcher codecs = CODECS.matcher(attributes);
        return new Variant(url, Integer.parseInt(bandwidth.group(1)),
                sized ? Integer.parseInt(resolution.group(1)) : -1,
                sized ? Integer.parseInt(resolution.group(2)) : -1,
                codecs.find() ? codecs.group(1) : null);
    }
}
