/*
 * Checks where MediagenOverlayPresenter lays out an overlay view inside a 640x360
 * PercentFrameLayout for given x and y factors. Each case builds a 64x32 overlay whose image URI
 * points at a local ContentServer, makes the presenter's view the root's only child, measures and
 * lays out the root, and compares the view's left and top. The server is stopped in a finally
 * block, so a failed assertion still releases its port.
 */
package com.quadafen.android.player.overlays;

import static org.junit.Assert.assertEquals;

import android.support.percent.PercentFrameLayout;
import android.view.View;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.model.VMNClipOverlay;

import contentserver.ContentServer;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the overlay presenter puts an overlay in the mediagen_overlay_root layout, from its x/y percent. */
@RunWith(RobolectricTestRunner.class)
public class OverlayPlacementTest {

    @Test
    public void belowHalfIsAMarginFromLeftOrTopAboveHalfFromRightOrBottomAndHalfIsCentred() throws Exception {
        // Port 0 takes a free port, and the overlay URI is built from the server's baseUrl, so the
        // image request stays on this host.
        final ContentServer server = ContentServer.start(0);
        try {
            final AndroidPlayerContext context = new AndroidPlayerContext(RuntimeEnvironment.getApplication(), "ad-id");
            final PercentFrameLayout root = new PercentFrameLayout(RuntimeEnvironment.getApplication());
            final MediagenOverlayPresenter presenter = new MediagenOverlayPresenter(
                    new MediagenOverlayPlayerBinding(context, context.buildPlayer().build()), root, context.getMainThreadExecutor());
            // 64x32 in 640x360: x 10 % / y 75 % is covered by the overlay plug-in's own test
            assertEquals("512,72", place(presenter, root, server, 0.9f, 0.2f));
            // With a 64x32 overlay, the line above traces as follows: x 0.9 is above half, so it
            // leaves a right margin of 10 % of 640 = 64, and left = 640 - 64 - 64 = 512; y 0.2 is
            // below half, so top = 20 % of 360 = 72. Here 0.5 centres both axes: (640 - 64) / 2 =
            // 288 and (360 - 32) / 2 = 164.
            assertEquals("288,164", place(presenter, root, server, 0.5f, 0.5f));
        } finally {
            server.stop();
        }
    }

    /** The overlay's left and top in a 640x360 layout. */
    private static String place(MediagenOverlayPresenter presenter, PercentFrameLayout root, ContentServer server,
                                float xFactor, float yFactor) {
        // Only the two factors change between calls, and the fixed 64x32 size is what the expected
        // offsets subtract.
        final View view = presenter.buildViewFor(new VMNClipOverlay(VMNClipOverlay.ImageFormat.PNG,
                URI.create(server.baseUrl() + "/overlay/1004.png"), 0, 2, TimeUnit.SECONDS, 64, 32, xFactor, yFactor));
        // Clearing first keeps the view from the previous call out of the layout, so each
        // placement is measured alone.
        root.removeAllViews();
        root.addView(view);
        // EXACTLY specs fix the root at 640x360 whatever its child asks for, so the expected
        // numbers can be worked from those sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        // Left and top are set only by layout, so reading them before this call would give 0.
        root.layout(0, 0, 640, 360);
        return view.getLeft() + "," + view.getTop();
    }
}
