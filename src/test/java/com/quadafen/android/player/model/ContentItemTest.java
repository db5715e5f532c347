/*
 * Checks how a content item's duration follows from its clips: a single clip of unknown length
 * leaves both the duration and the end position unknown, while known lengths add up.
 */
package com.quadafen.android.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ContentItemTest {

    /**
     * Passing null seconds builds a rendition of unknown length.
     */
    private static VMNClip clip(String id, Long seconds) {
        return new VMNClipImpl.Builder(MGID.make("mgid:arc:video:mtv.com:" + id))
                .rendition(new VMNRenditionImpl.Builder(URI.create("http://localhost/" + id + ".m3u8"),
                        VMNRendition.DeliveryType.HLS).duration(seconds, TimeUnit.SECONDS).build())
                .build();
    }

    @Test
    public void aClipOfUnknownLengthLeavesTheItemsLengthUnknown() {
        VMNContentItem item = new VMNContentItemImpl.Builder(MGID.make("mgid:arc:video:mtv.com:pl"), "app", "{}", false)
                .clips(clip("a", 30L), clip("b", null)).build();
        // The first clip's 30 s are not reported on their own.
        assertFalse(item.getDuration(TimeUnit.MILLISECONDS).isPresent());
        assertFalse(item.getEndPosition().isPresent());

        VMNContentItem known = new VMNContentItemImpl.Builder(MGID.make("mgid:arc:video:mtv.com:pl"), "app", "{}", false)
                .clips(clip("a", 30L), clip("c", 20L)).build();
        // 30 s plus 20 s is 50,000 ms.
        assertEquals(Long.valueOf(50_000), known.getDuration(TimeUnit.MILLISECONDS).get());
    }
}
