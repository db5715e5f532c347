/*
 * Plays catalogue videos from a local content server through a real player built by
 * AndroidPlayerContext, with one plug-in or an auth bridge bound per test, and checks what reaches
 * the server or the overlay layout, and when. The player and its view are built on the first play
 * and reused. A Host steps the main looper in real time, so timed events fall at wall-clock
 * offsets from playedAt; SLACK allows for looper delay. Each test starts a fresh server; teardown
 * closes the player, clears the proxy properties and stops the server.
 */
package com.quadafen.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.support.percent.PercentFrameLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quadafen.android.R;
import com.quadafen.android.auth.AuthBridge;
import com.quadafen.android.auth.AuthBridgeImpl;
import com.quadafen.android.auth.AuthProvider;
import com.quadafen.android.auth.AuthToken;
import com.quadafen.android.player.beacons.MediagenBeaconsPlugin;
import com.quadafen.android.player.megabeacon.MegaBeaconPlugin;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.overlays.MediagenOverlayPlugin;
import com.quadafen.android.player.view.VideoSurfaceView;
import com.quadafen.functional.Optional;
import com.quadafen.util.PlayerException;
import com.selnozo.mymtv.Host;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's plug-ins and auth bridge, each bound by a caller to an AndroidPlayerContext on the app's App, on a
 * player with a view holding the video surface and the overlay layout, playing catalogue videos of the content
 * stand-in (on 8089, where pmt_service_url points).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPluginsTest {

    /** How late the main looper may hand on the start of play, under load. */
    private static final long SLACK = 250;

    private ContentServer server;
    private AndroidPlayerContext context;
    private VMNVideoPlayerImpl player;
    private PercentFrameLayout overlays;
    private Host host;
    /**
     * Delegate callbacks add to it while runUntil's conditions read it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Wall-clock time of the latest didPlay; every timing check measures from it.
     */
    private long playedAt;

    @Before
    public void start() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void stop() {
        if (player != null) {
            player.close();
        }
        // System properties are JVM-wide; clearing them keeps one test's proxy from reaching the
        // tests after it.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void beaconsFireAtTheirPointsWithRefAndOrdFilledIn() {
        MediagenBeaconsPlugin.bindPlugin(build(AuthBridge.NO_BRIDGE));
        play("1003", false); // start at 1 s (GET), elapsed 2 s (GET), end (POST): 5 s long, so 4 s
        // Both must hold: the item has ended and all three beacons are recorded.
        runUntil(() -> events.contains("ended 1003") && beacons("1003").size() == 3);
        final List<ContentServer.Recorded> beacons = beacons("1003");
        // Dots and the question mark are escaped for the regex; ord must be exactly ten digits,
        // and only the start beacon carries the app's package as ref.
        assertBeacon(beacons.get(0), "GET", "/beacon/1003/start\\?ref=com\\.selnozo\\.mymtv&ord=\\d{10}", 1000);
        assertBeacon(beacons.get(1), "GET", "/beacon/1003/elapsed\\?ord=\\d{10}", 2000);
        assertBeacon(beacons.get(2), "POST", "/beacon/1003/end", 4000);
    }

    @Test
    public void cuePointsAreSecondsFromTheStartOrFromOneSecondBeforeTheEnd() {
        MediagenBeaconsPlugin.bindPlugin(build(AuthBridge.NO_BRIDGE));
        play("1007", false); // 5 s long: end-3 at 1 s, 3 at 3 s, end at 4 s
        runUntil(() -> events.contains("ended 1007") && beacons("1007").size() == 3);
        final List<ContentServer.Recorded> beacons = beacons("1007");
        assertBeacon(beacons.get(0), "GET", "/beacon/1007/end-3", 1000);
        assertBeacon(beacons.get(1), "GET", "/beacon/1007/3", 3000);
        assertBeacon(beacons.get(2), "GET", "/beacon/1007/end", 4000);
    }

    @Test
    public void overlayShowsInTheOverlayLayoutAtItsTimeAndPlaceThenGoes() {
        MediagenOverlayPlugin.bindPlugin(build(AuthBridge.NO_BRIDGE));
        play("1004", false); // from 1 s for 2 s, 64x32 at x 10 % and y 75 %
        final View[] shown = {null};
        final long[] times = {0, 0};
        // Lays the overlay root out by hand at 640x360 each step, so child sizes and positions are
        // computed. It then notes, relative to playedAt, when the overlay child first appears and
        // when it first goes.
        host.onStep = () -> {
            overlays.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
            overlays.layout(0, 0, 640, 360);
            if (shown[0] == null && overlays.getChildCount() == 1) {
                shown[0] = overlays.getChildAt(0);
                times[0] = System.currentTimeMillis() - playedAt;
                // x is 10 % of 640, which is 64; y is 75 % of 360, which is 270, and 238 is 270
                // less the 32-pixel height.
                assertEquals("64x32 at (64,238)", shown[0].getWidth() + "x" + shown[0].getHeight()
                        + " at (" + shown[0].getLeft() + "," + shown[0].getTop() + ")");
            } else if (shown[0] != null && times[1] == 0 && overlays.getChildCount() == 0) {
                times[1] = System.currentTimeMillis() - playedAt;
            }
        };
        // times[1] is set only after times[0], so this waits until the overlay has come and gone.
        runUntil(() -> times[1] > 0);
        // Lower bounds only, each less SLACK; the test sets no upper bound on the overlay's times.
        assertTrue(times[0] + " ms", times[0] >= 1000 - SLACK);
        assertTrue(times[1] + " ms", times[1] >= 3000 - SLACK);
        assertEquals(64, ((BitmapDrawable) ((ImageView) shown[0]).getDrawable()).getBitmap().getWidth()); // the image got
        // The image was fetched exactly once.
        assertEquals(1, server.requests().stream().filter(r -> r.uri.getPath().equals("/overlay/1004.png")).count());
    }

    @Test
    public void megaBeaconPostsTheSessionMilestonesToTheCollector() throws Exception {
        System.setProperty("http.proxyHost", "localhost"); // the collector's host, through the stand-in
        System.setProperty("http.proxyPort", String.valueOf(ContentServer.DEFAULT_PORT));
        MegaBeaconPlugin.bindPlugin(build(AuthBridge.NO_BRIDGE), "a-topic");
        play("1001", false);
        // Proxied requests keep an absolute URI with a host, which singles out the collector post
        // among the server's other requests.
        runUntil(() -> server.requests().stream().anyMatch(r -> r.uri.getHost() != null));
        final ContentServer.Recorded post = server.requests().stream().filter(r -> r.uri.getHost() != null).findFirst().get();
        assertEquals("POST http://mb.beacons.example/data/collect/v1/?__t=a-topic&__mb_addHeader=true application/json",
                post.method + " " + post.uri + " " + post.header("Content-Type"));
        // Milestones are read from the data of the first event in the posted batch.
        final JSONObject data = new JSONObject(post.body).getJSONArray("events").getJSONObject(0).getJSONObject("data");
        assertEquals("mgid:arc:video:mtv.fr:1001", data.getString("contentId"));
        for (String milestone : new String[]{"requestConfig", "loadedFeed", "receivedMediaGen", "contentStart"}) {
            // getJSONObject throws if a milestone is missing, and isNull also demands a time for
            // it.
            assertFalse(milestone, data.getJSONObject(milestone).isNull("time"));
        }
        assertTrue(data.getJSONObject("urls").getString("feedURL").startsWith(server.baseUrl() + "/feed?"));
    }

    @Test
    public void authRequiredContentCarriesTheSuppliedTokenAndFailsWithoutOne() {
        final AuthProvider provider = AuthProvider.make("Cable-Co", "Cable Co");
        final boolean[] supply = {false};
        final AuthBridgeImpl[] bridge = new AuthBridgeImpl[1];
        // The request callback answers only once supply is set. The bridge sits in an array so the
        // lambda can reach the object it is passed into.
        bridge[0] = new AuthBridgeImpl(() -> {
            if (supply[0]) {
                bridge[0].authInfoProvided(provider, AuthToken.make("t0k3n"));
            }
        }, () -> provider, 5000, TimeUnit.MILLISECONDS, 500, TimeUnit.MILLISECONDS);
        bridge[0].setActive(true);
        final List<PlayerException> errors = Collections.synchronizedList(new ArrayList<>());
        build(bridge[0]).getErrorHandler().registerDelegate(errors::add);

        play("1005", true); // the token never comes
        // Waits for the error raised when no token arrives.
        runUntil(() -> !errors.isEmpty());
        assertEquals(AuthBridge.AUTH_ERROR, errors.get(0).getErrorCode());
        // No feed request went out, so content lookup stopped at auth.
        assertTrue(server.requests().stream().noneMatch(r -> r.uri.getPath().equals("/feed")));
        assertFalse(events.contains("started 1005"));

        // The second play reuses the same player, and this time the request gets a token.
        supply[0] = true;
        play("1005", true);
        runUntil(() -> events.contains("started 1005"));
        for (String path : new String[]{"/feed", "/mediagen"}) {
            final ContentServer.Recorded request =
                    server.requests().stream().filter(r -> r.uri.getPath().equals(path)).findFirst().get();
            // The first recorded request to each path must carry the token as a cookie.
            assertEquals("tvemediatoken=t0k3n", request.header("Cookie"));
        }
        // The provider id also goes into the mediagen query, with parameters on both sides of it.
        assertTrue(server.requests().stream().anyMatch(r -> r.uri.getPath().equals("/mediagen")
                && r.uri.getQuery().contains("&tveprovider=Cable-Co&")));
    }

    @Test
    public void authProviderRejectsMd5LikeIdsAndNames() {
        // One case per field; each must throw IllegalArgumentException, and reaching fail means
        // the value was accepted.
        for (String[] md5Like : new String[][]{{"0123456789abcdef0123456789ABCDEF", "Cable Co"},
                {"Cable-Co", "0123456789abcdef0123456789abcdef"}}) {
            try {
                AuthProvider.make(md5Like[0], md5Like[1]);
                fail(md5Like[0] + " / " + md5Like[1]);
            } catch (IllegalArgumentException expected) {
                // MVPD provider data may not be md5 hashed
            }
        }
    }

    /** The caller's part: a context on the app's App, a player, and a view with the video surface and overlay layout. */
    private AndroidPlayerContext build(AuthBridge authBridge) {
        // Each call replaces the context, and play builds and enqueues with the latest one.
        context = new AndroidPlayerContext(RuntimeEnvironment.getApplication(), "ad-id", authBridge, 32);
        return context;
    }

    private void play(String id, boolean authRequired) {
        // The player, its delegate and its view are made once per test; later plays only enqueue
        // another session.
        if (player == null) {
            player = context.buildPlayer().build();
            player.registerDelegate(new VMNPlayerDelegateBase() {
                @Override public void didPlay(PlayheadPosition position) {
                    playedAt = System.currentTimeMillis();
                }
                @Override public void didStartContentItem(VMNContentItem item) {
                    events.add("started " + item.getMgid().getIdentifier());
                }
                @Override public void didEndContentItem(VMNContentItem item, boolean completed) {
                    events.add("ended " + item.getMgid().getIdentifier());
                }
            });
            final FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
            final VideoSurfaceView video = new VideoSurfaceView(RuntimeEnvironment.getApplication());
            video.setId(R.id.video_player);
            overlays = new PercentFrameLayout(RuntimeEnvironment.getApplication());
            overlays.setId(R.id.mediagen_overlay_root);
            root.addView(video);
            root.addView(overlays);
            // The root holding the video view and the overlay layout becomes the player's view;
            // the Host hands the video view's holder callbacks a Surface as the looper runs.
            player.setView(Optional.of(root));
            host = new Host(video);
        }
        player.enqueue(context.prepareSession(context.buildSession(MGID.make("mgid:arc:video:mtv.fr:" + id), "test", false)
                .authRequired(authRequired).build()));
    }

    /** Runs the main looper in real time, as the device would, until done. */
    private void runUntil(BooleanSupplier done) {
        // A 15 s overall deadline, checked before each 20 ms run of the looper, so a condition
        // that never comes true fails with "timed out".
        final long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            host.run(20);
        }
    }

    private List<ContentServer.Recorded> beacons(String id) {
        // The trailing slash keeps id 1003 from matching paths of id 10030.
        return server.requests().stream().filter(r -> r.uri.getPath().startsWith("/beacon/" + id + "/"))
                .collect(Collectors.toList());
    }

    /** The beacon went with the method and target given, no earlier than the given time into playback. */
    private void assertBeacon(ContentServer.Recorded beacon, String method, String targetPattern, long atLeastMillis) {
        assertTrue(beacon.toString(), beacon.method.equals(method) && beacon.uri.toString().matches(targetPattern));
        // Server receipt time minus playedAt must reach the given time less SLACK; a start beacon
        // due at 1000 ms passes from 750 ms.
        assertTrue(beacon + " at " + (beacon.timeMillis - playedAt), beacon.timeMillis - playedAt >= atLeastMillis - SLACK);
    }
}
