/*
 * Runs as a Robolectric test, either under JUnit or through main. A local content server receives
 * the player's HTTP requests and records them. For each video the Host runs the main looper for
 * seven real seconds, and after every step the onStep callback lays out the root view, prints any
 * change of overlay and prints the newly recorded requests it recognizes. Printed times are
 * relative to start, which is reset when each video is enqueued.
 */
package com.selnozo.mymtv;

import android.app.Application;
import android.support.percent.PercentFrameLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quadafen.android.R;
import com.quadafen.android.auth.AuthBridgeImpl;
import com.quadafen.android.auth.AuthProvider;
import com.quadafen.android.auth.AuthToken;
import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.VMNPlayerDelegateBase;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.beacons.MediagenBeaconsPlugin;
import com.quadafen.android.player.megabeacon.MegaBeaconPlugin;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.overlays.MediagenOverlayPlugin;
import com.quadafen.android.player.view.VideoSurfaceView;
import com.quadafen.functional.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.TreeMap;

import contentserver.ContentServer;

/**
 * What a caller of the player library does with its plug-ins: it binds the mediagen beacons, mediagen overlay and
 * MegaBeacon plug-ins and an active auth bridge to an AndroidPlayerContext on the app's App, gives the player a view
 * holding the video surface and the overlay layout, plays catalogue video 1006 (beacons and an overlay), then 1005
 * (auth required), and prints what the content stand-in received and what the overlay layout showed.
 *
 * Usage: PluginsExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {

    /**
     * Wall-clock millis at the latest play command; at() measures from it, and recorded request
     * times are printed the same way.
     */
    private long start;

    public static void main(String[] args) {
        Start.runOnRobolectric(PluginsExample.class);
    }

    @Test
    public void example() throws Exception {
        // Started first and stopped in finally, so its port is released even when the example
        // fails.
        final ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        // other hosts, as the MegaBeacon collector's, are reached through the stand-in as a proxy
        System.setProperty("http.proxyHost", "localhost");
        // These properties govern plain http URLs only.
        System.setProperty("http.proxyPort", String.valueOf(ContentServer.DEFAULT_PORT));
        try {
            final Application app = RuntimeEnvironment.getApplication();
            final AuthProvider provider = AuthProvider.make("Cable-Co", "Cable Co");
            // A one-element array lets the token callback refer to the bridge that is being
            // constructed.
            final AuthBridgeImpl[] bridge = new AuthBridgeImpl[1];
            bridge[0] = new AuthBridgeImpl(() -> {
                System.out.println(at(System.currentTimeMillis()) + " token asked for; the app supplies one");
                // The token is supplied from within the callback itself, before it returns.
                bridge[0].authInfoProvided(provider, AuthToken.make("example-token"));
            }, () -> provider);
            bridge[0].setActive(true);
            final AndroidPlayerContext context = new AndroidPlayerContext(app, "ad-id", bridge[0], 32);
            // Prints each PlayerException that the context's error handler reports.
            context.getErrorHandler().registerDelegate(e -> System.out.println("  error " + e.getMessage()));
            // All three plug-ins are bound to the context before buildPlayer is called.
            MediagenBeaconsPlugin.bindPlugin(context);
            MediagenOverlayPlugin.bindPlugin(context);
            MegaBeaconPlugin.bindPlugin(context, "example-topic");

            // the caller's view: the video surface, and over it the layout the overlay plug-in looks up
            final FrameLayout root = new FrameLayout(app);
            final VideoSurfaceView video = new VideoSurfaceView(app);
            video.setId(R.id.video_player);
            final PercentFrameLayout overlays = new PercentFrameLayout(app);
            overlays.setId(R.id.mediagen_overlay_root);
            // FrameLayout draws later children on top, so the overlay layout sits over the video.
            root.addView(video);
            root.addView(overlays);

            final VMNVideoPlayerImpl player = context.buildPlayer().build();
            player.registerDelegate(new VMNPlayerDelegateBase() {
                @Override public void didStartContentItem(VMNContentItem item) {
                    System.out.println(at(System.currentTimeMillis()) + " started " + item.getMgid().asString() + " \""
                            + item.getTitle().orElse("") + "\"" + (item.isAuthRequired() ? ", auth required" : ""));
                }
                @Override public void didEndContentItem(VMNContentItem item, boolean completed) {
                    System.out.println(at(System.currentTimeMillis()) + " ended " + item.getMgid().asString()
                            + (completed ? ", played to its end" : ""));
                }
            });
            player.setView(Optional.of(root));

            // As the looper runs, Host feeds this view's holder callbacks a Surface.
            final Host host = new Host(video);
            // Single-element arrays act as mutable state for the lambda: how many recorded
            // requests have been walked, and which overlay view was last reported.
            final int[] seen = {0};
            final View[] shown = {null};
            host.onStep = () -> {
                // The root is attached to no window, so nothing lays it out; measuring it and
                // laying it out at 640x360 on each step gives the overlay real sizes and positions
                // to print.
                root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 640, 360);
                // Only the overlay layout's first child is tracked.
                final View now = overlays.getChildCount() > 0 ? overlays.getChildAt(0) : null;
                if (now != shown[0]) {
                    // On removal the old view is printed, with its last geometry.
                    final View v = now != null ? now : shown[0];
                    // PercentFrameLayout's layout params are margin params, so this cast holds for
                    // its children.
                    final ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    System.out.printf("%s overlay %s: %dx%d at (%d,%d) of 640x360, margins left %d top %d right %d bottom %d%n",
                            at(System.currentTimeMillis()), now != null ? "shown" : "removed", v.getWidth(), v.getHeight(),
                            v.getLeft(), v.getTop(), m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
                    shown[0] = now;
                }
                // Walks only the requests recorded since the last step; seen counts those already
                // walked.
                for (ContentServer.Recorded r : server.requests().subList(seen[0], server.requests().size())) {
                    seen[0]++;
                    // A URI with a host is an absolute-form proxy request for another host, such
                    // as the MegaBeacon collector.
                    if (r.uri.getHost() != null) {
                        System.out.println(at(r.timeMillis) + " MegaBeacon " + r.method + " " + r.uri + "\n    " + megaBeacon(r.body));
                    } else if (r.uri.getPath().startsWith("/beacon")) {
                        System.out.println(at(r.timeMillis) + " beacon " + r.method + " " + r.uri);
                    } else if (r.header("Cookie") != null && r.header("Cookie").length() > "tvemediatoken=".length()) {
                        System.out.println(at(r.timeMillis) + " " + r.method + " " + r.uri.getPath() + " with Cookie "
                                + r.header("Cookie") + (r.uri.getQuery().contains("tveprovider=") ? ", tveprovider="
                                + r.uri.getQuery().replaceAll(".*tveprovider=([^&]*).*", "$1") : ""));
                    }
                }
            };
            // The second video is enqueued after the first one's seven seconds, whether or not it
            // has ended.
            for (String id : new String[]{"1006", "1005"}) {
                start = System.currentTimeMillis();
                System.out.println("> play " + id + " (times from here)");
                player.enqueue(context.prepareSession(context.buildSession(MGID.make("mgid:arc:video:mtv.fr:" + id),
                        "example", false).authRequired(id.equals("1005")).build()));
                host.run(7000);
            }
        } finally {
            server.stop();
        }
    }

    private String at(long time) {
        // Signed seconds with two decimals, padded to six characters: 1234 ms after start gives "
        // +1.23s".
        return String.format("%+6.2fs", (time - start) / 1000.0);
    }

    /** The beacon's type and content, and its milestones in order with their times from the session's start. */
    private static String megaBeacon(String body) {
        try {
            // Only the first entry of the events array is summarized.
            final JSONObject beacon = new JSONObject(body).getJSONArray("events").getJSONObject(0);
            final JSONObject data = beacon.getJSONObject("data");
            final TreeMap<String, String> milestones = new TreeMap<>(); // by time from start, then name
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject value = data.optJSONObject(key);
                // Data entries that aren't objects, or that lack a non-null fromStart, are left
                // out.
                if (value != null && value.has("fromStart") && !value.isNull("fromStart")) {
                    final long fromStart = value.getLong("fromStart");
                    // Zero-padding to nine digits makes string order match numeric order: 1500 ms
                    // under play gives the key 000001500 play.
                    milestones.put(String.format("%09d %s", fromStart, key), key + " +" + fromStart + "ms");
                }
            }
            return beacon.getString("beaconType") + " " + data.getString("contentId") + ": "
                    + String.join(" ", milestones.values());
        } catch (JSONException e) {
            // Rethrown unchecked because this runs inside the onStep Runnable, which can't throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
