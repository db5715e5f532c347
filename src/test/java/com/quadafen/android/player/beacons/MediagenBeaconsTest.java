/*
 * Builds a real player from an AndroidPlayerContext and attaches a MediagenBeaconsPlayerBinding to
 * it. By counting the requests the local ContentServer receives, it checks that an elapsed beacon
 * is sent only when emitted together with the clip that holds it. A new server and player are made
 * before each test and closed after it.
 */
package com.quadafen.android.player.beacons;

import static org.junit.Assert.assertEquals;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNBeacon;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentItemImpl;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.model.VMNRenditionImpl;

import contentserver.ContentServer;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mediagen beacons binding on a player, sending to the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediagenBeaconsTest {

    private ContentServer server;
    private VMNVideoPlayerImpl player;
    private MediagenBeaconsPlayerBinding binding;

    @Before
    public void start() throws Exception {
        // Every beacon and rendition URL below is built from baseUrl, so their requests reach this
        // server.
        server = ContentServer.start(0);
        final AndroidPlayerContext context = new AndroidPlayerContext(RuntimeEnvironment.getApplication(), "ad-id");
        player = context.buildPlayer().build();
        binding = new MediagenBeaconsPlayerBinding(player, context);
    }

    @After
    public void stop() {
        player.close();
        server.stop();
    }

    @Test
    public void closesBeforeAnyContent() {
        // Closing the binding before beforeContent has ever run must not throw; there is no other
        // assertion.
        binding.close();
    }

    @Test
    public void anElapsedBeaconGoesOnlyInItsOwnClip() {
        final VMNBeacon elapsed = new VMNBeacon.Builder(server.baseUrl() + "/beacon/1003/elapsed").elapsed(1L).build();
        // The first clip carries a beacon of its own, so it is not simply a clip without beacons.
        final VMNClip first = clip("1001").addBeacon(new VMNBeacon.Builder(server.baseUrl() + "/beacon/1006/elapsed")
                .elapsed(3L).build()).build();
        final VMNClip second = clip("1003").addBeacon(elapsed).build();
        final VMNContentItem item = new VMNContentItemImpl.Builder(MGID.make("mgid:arc:playlist:mtv.fr:9"), "test", "{}", false)
                .clips(first, second).build();
        // Announces the item with the first clip as the prepared one; the first argument is left
        // null.
        binding.beforeContent(null, new PreparedContentItem.Data<PreparedRendition>() {
            @Override public VMNContentItem getContentItem() { return item; }
            @Override public PreparedRendition getPreparedRendition() { return null; }
            @Override public VMNClip getPreparedClip() { return first; }
        });

        binding.emitMediagenBeacon(first, elapsed); // its time has come while the first clip plays
        assertEquals(0, server.requests().size());
        // Emitted with the clip that holds it, the same beacon makes exactly one request.
        binding.emitMediagenBeacon(second, elapsed);
        assertEquals(1, server.requests().size());
    }

    /**
     * Returns the builder unbuilt so callers can add beacons first; the rendition points at the
     * server's HLS master playlist for the id.
     */
    private VMNClipImpl.Builder clip(String id) {
        return new VMNClipImpl.Builder(MGID.make("mgid:arc:video:mtv.fr:" + id)).rendition(new VMNRenditionImpl.Builder(
                URI.create(server.baseUrl() + "/hls/" + id + "/master.m3u8"), VMNRendition.DeliveryType.HLS).build());
    }
}
