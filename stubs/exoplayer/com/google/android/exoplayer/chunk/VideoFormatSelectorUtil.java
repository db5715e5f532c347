// Stand-in for ExoPlayer v1's VideoFormatSelectorUtil, written from this project's calls.
package com.google.android.exoplayer.chunk;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.hls.Variant;

import java.util.ArrayList;
import java.util.List;

public final class VideoFormatSelectorUtil {

    private static final int HD_HEIGHT = 720;

    private VideoFormatSelectorUtil() {
    }

    /**
     * Selects the variants worth playing on the default display: those no larger (in pixels) than the smallest one
     * that covers the display, in either orientation, and those of unknown size. With filterHdFormats, none of 720
     * lines or more.
     *
     * @param allowedContainerMimeTypes would filter by container; HLS variants here don't name theirs
     * @return the indices of the selected variants, in playlist order
     * @throws MediaCodecUtil.DecoderQueryException when the decoders can't be queried; this stand-in asks none
     */
    public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<Variant> variants,
            String[] allowedContainerMimeTypes, boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
        final DisplayMetrics display = context.getResources().getDisplayMetrics();
        final int displayLong = Math.max(display.widthPixels, display.heightPixels);
        final int displayShort = Math.min(display.widthPixels, display.heightPixels);
        long maxPixels = Long.MAX_VALUE;
        for (final Variant variant : variants) {
            if (Math.max(variant.width, variant.height) >= displayLong && Math.min(variant.width, variant.height) >= displayShort) {
                maxPixels = Math.min(maxPixels, (long) variant.width * variant.height);
            }
        }
        final List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++) {
            final Variant variant = variants.get(i);
            final boolean sized = variant.width > 0 && variant.height > 0;
            if (sized && (long) variant.width * variant.height > maxPixels || filterHdFormats && variant.height >= HD_HEIGHT) {
                continue;
            }
            selected.add(i);
        }
        final int[] indices = new int[selected.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = selected.get(i);
        }
        return indices;
    }
}
