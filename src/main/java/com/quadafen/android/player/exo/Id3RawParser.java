/*
 * Checks the ten-byte tag header, skips an extended header if one is flagged, then walks the
 * frames one ten-byte frame header at a time, copying each body into a map that keeps tag order.
 * Frame sizes are 7-bit sync-safe in v2.4 and plain big-endian in v2.3, while the tag size is
 * sync-safe in both. The walk ends at the tag's end or at a zero byte where a frame id would
 * start, which marks padding.
 */
package com.quadafen.android.player.exo;

import android.support.annotation.NonNull;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.metadata.MetadataParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses an ID3 tag (v2.3 or v2.4) into its frames, leaving each frame's content raw: frame id to frame bytes.
 */
public class Id3RawParser implements MetadataParser<Map<String, byte[]>> {

    private static final int HEADER_SIZE = 10;

    @Override
    public boolean canParse(final String mimeType) {
        return "application/id3".equals(mimeType);
    }

    @Override
    public Map<String, byte[]> parse(@NonNull final byte[] data, final int size) throws ParserException {
        if (size < HEADER_SIZE || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            throw new ParserException("Not an ID3 tag");
        }
        final int version = data[3];
        if (version != 3 && version != 4) {
            throw new ParserException("Unsupported ID3 version 2." + version);
        }
        // The tag size excludes the header; clamping to size stops a header that claims more bytes
        // than were given from reading past them.
        final int end = Math.min(size, HEADER_SIZE + syncSafe(data, 6));
        int position = HEADER_SIZE;
        if ((data[5] & 0x40) != 0) {
            // extended header: v2.4 counts its own size field, v2.3 doesn't
            position += version == 4 ? syncSafe(data, position) : 4 + int32(data, position);
        }
        final Map<String, byte[]> frames = new LinkedHashMap<>();
        while (position + HEADER_SIZE <= end && data[position] != 0) {
            final String id = new String(data, position, 4, StandardCharsets.ISO_8859_1);
            final int frameSize = version == 4 ? syncSafe(data, position + 4) : int32(data, position + 4);
            final int start = position + HEADER_SIZE;
            // A v2.3 size with its top bit set comes out negative from int32.
            if (frameSize < 0 || start + frameSize > end) {
                throw new ParserException("ID3 frame " + id + " runs past the tag");
            }
            // A repeated frame id keeps its first place in the map but takes the later bytes.
            frames.put(id, Arrays.copyOfRange(data, start, start + frameSize));
            position = start + frameSize;
        }
        return frames;
    }

    private static int syncSafe(final byte[] data, final int offset) {
        // Seven bits per byte: 00 00 02 01 gives 2<<7 | 1 = 257.
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14 | (data[offset + 2] & 0x7f) << 7 | data[offset + 3] & 0x7f;
    }

    private static int int32(final byte[] data, final int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }
}
