/*
 * Drives MainActivity under Robolectric the way the web page would. Each test calls the VMNPlayer
 * Cordova plugin through Host.exec and collects every message sent to the registered event
 * listener as JSON text. It then advances time with host.run until the expected state names
 * appear. A ContentServer on DEFAULT_PORT is started before the activity, and the listener is
 * registered only after init.
 */
package com.selnozo.mymtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evterio.plugins.players.vmnimpl.App;
import com.evterio.plugins.players.vmnimpl.VMNPlayerCordovaPlugin;
import com.evterio.plugins.players.vmnimpl.player.PlayerSingleton;
import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.PlayerException;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import contentserver.ContentServer;

/** What the app does, through MainActivity and the VMNPlayer plugin as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ContentServer server;
    private MainActivity activity;
    private Host host;
    private CordovaPlugin plugin;
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = new Host(activity.findViewById(R.id.video_player));
        plugin = Host.plugin(activity, "VMNPlayer");
        // The listener's callback keeps every message in events, and states() later reads each
        // message's state field.
        call("init", "[]");
        Host.exec(activity, plugin, "setEventListener", "[]", "events", result -> events.add(result.getMessage()));
    }

    @After
    public void stop() {
        // the player singleton outlives the activity, as in the app's process, but Robolectric clears the main
        // looper between tests, so its per-second updater is stopped here to start again on the next player
        final AndroidPlayerContext context = PlayerSingleton.getInstance(null).getPlayerContext();
        // Playback is stopped before the player is detached from the preload controller. The
        // updater is stopped after that.
        App.getPlayer().stop();
        context.contentPreloadController.get().unregisterDelegate(App.getPlayer());
        context.getPerSecondUpdater().stop();
        // Gives work posted during the stop 500 ms to run before the server goes away.
        host.run(500);
        server.stop();
    }

    @Test
    public void startPutsTheVideoViewBehindTheTransparentPage() {
        final WebView page = activity.findViewById(100);
        final ViewGroup parent = (ViewGroup) page.getParent();
        final View video = activity.findViewById(R.id.video_player);

        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/www/index.html"));
        assertTrue(plugin instanceof VMNPlayerCordovaPlugin);
        assertSame(parent, video.getParent());
        // The page must be the last child of the parent it shares with the video view, so it draws
        // on top; its transparent background lets the video show through.
        assertSame(page, parent.getChildAt(parent.getChildCount() - 1));
        assertEquals(Color.TRANSPARENT, shadowOf(page).getBackgroundColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_panel).getVisibility());
        assertSame(video, App.getPlayer().getView());
    }

    @Test
    public void eventsReachTheRegisteredCallback() throws Exception {
        call("setSource", "[[{\"music_video_id\":\"1001\"}]]");
        awaitState("didPlay");

        // The first event is clipPreloaded, sent before playback, so its isContentPlaying is
        // false.
        assertEquals("clipPreloaded", states().get(0));
        assertFalse(new JSONObject(events.get(0)).getJSONObject("params").getBoolean("isContentPlaying"));
    }

    @Test
    public void setSourcePlaysEachVideoThenTheNextQueued() throws Exception {
        call("setSource", "[[{\"music_video_id\":\"1001\"},{\"music_video_id\":\"1002\"}]]");
        // Waits for two didEndContentItem states, one for each queued video.
        awaitState("didEndContentItem", 2);

        final List<String> states = states();
        // The last didLoadContentItem starts the second video, so states before it belong to the
        // first; containsAll checks that each state is present, not their order.
        final int second = states.lastIndexOf("didLoadContentItem");
        final List<String> first = states.subList(0, second);
        assertTrue(first.toString(), first.containsAll(List.of("clipPreloaded", "didLoadContentItem", "didStartContentItem",
                "didStartClip", "didPlay", "didProgress", "didEndClip", "didEndContentItem")));
        assertTrue(states.subList(second, states.size()).containsAll(List.of("didStartClip", "didProgress", "didEndContentItem")));
        final List<String> ids = new ArrayList<>();
        // Each didStartClip carries its video id. Exactly two are expected, in either order.
        for (String event : events) {
            final JSONObject json = new JSONObject(event);
            if (json.getString("state").equals("didStartClip")) {
                ids.add(json.getJSONObject("params").getString("music_video_id"));
            }
        }
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(List.of("1001", "1002")));
    }

    @Test
    public void pauseResumeAndPlayPauseSetIsPlaying() throws Exception {
        call("setSource", "[[{\"music_video_id\":\"1001\"}]]");
        awaitState("didPlay");

        call("pause", "[]");
        assertEquals("{\"isPlaying\":false}", call("isPlaying", "[]"));
        final String paused = call("getElapsedTime", "[]");
        // 1200 ms passes while paused, and the elapsed time must not move.
        host.run(1200);
        assertEquals(paused, call("getElapsedTime", "[]"));
        call("resume", "[]");
        assertEquals("{\"isPlaying\":true}", call("isPlaying", "[]"));
        call("playPause", "[]");
        assertEquals("{\"isPlaying\":false}", call("isPlaying", "[]"));
        call("playPause", "[]");
        assertEquals("{\"isPlaying\":true}", call("isPlaying", "[]"));
        // Filtered to didPlay and didStop, the events show one transition per call: the initial
        // play, pause, resume, then playPause twice.
        assertEquals(List.of("didPlay", "didStop", "didPlay", "didStop", "didPlay"), only(List.of("didPlay", "didStop")));
    }

    @Test
    public void skipEndsTheVideoAndStartsTheNextQueued() throws Exception {
        call("setSource", "[[{\"music_video_id\":\"1001\"},{\"music_video_id\":\"1002\"}]]");
        // Both clipPreloaded states arrive before skip is called.
        awaitState("clipPreloaded", 2);
        awaitState("didPlay");

        call("skip", "[]");
        awaitState("didPlay", 2);

        assertEquals(List.of("didStartClip", "didEndClip", "didStartClip"), only(List.of("didStartClip", "didEndClip")));
        // The "only" check above allows a single didEndClip, so indexOf finds the one from the
        // skip, and it must report isComplete false.
        assertFalse(new JSONObject(events.get(states().indexOf("didEndClip"))).getJSONObject("params").getBoolean("isComplete"));
    }

    @Test
    public void stopClearsTheQueueAndPlayback() throws Exception {
        call("setSource", "[[{\"music_video_id\":\"1001\"},{\"music_video_id\":\"1002\"}]]");
        awaitState("clipPreloaded", 2);
        awaitState("didPlay");

        call("stop", "[]");
        awaitState("didUnloadContentItem");
        // Counts events at unload; the next 1500 ms must add none, so nothing keeps playing or
        // reporting.
        final int stopped = events.size();
        host.run(1500);

        assertTrue(App.getPlayer().getQueue().isEmpty());
        assertEquals(stopped, events.size());
        assertEquals("0.0", call("getElapsedTime", "[]"));
    }

    @Test
    public void elapsedTimeAndDurationReplyInMilliseconds() throws Exception {
        call("setSource", "[[{\"music_video_id\":\"1001\"}]]");
        awaitState("didProgress", 2);

        final double elapsed = Double.parseDouble(call("getElapsedTime", "[]"));
        // After two didProgress states, elapsed time is expected between 1000 and 4000 ms. The
        // range allows for uneven progress timing, while duration must be exactly 4000.0.
        assertTrue(String.valueOf(elapsed), elapsed >= 1000 && elapsed < 4000);
        assertEquals("4000.0", call("getDuration", "[]"));
    }

    @Test
    public void getStateRepliesTheLastStateSent() throws Exception {
        // Before any event the state reply is an empty JSON object.
        assertEquals("{}", call("getState", "[]"));
        call("setSource", "[[{\"music_video_id\":\"1001\"}]]");
        awaitState("didPlay");
        call("pause", "[]");
        awaitState("didStop");

        assertEquals("{\"state\":\"didStop\"}", call("getState", "[]"));
    }

    @Test
    public void aVideoTheServicesCantGiveIsAnErrorAndPlaybackGoesOn() throws Exception {
        // The first id fails with didEncounterError. The next queued video must still reach
        // didProgress, and the error must report isQueueFull false.
        call("setSource", "[[{\"music_video_id\":\"9999\"},{\"music_video_id\":\"1001\"}]]");
        awaitState("didEncounterError");
        awaitState("didProgress");

        final JSONObject error = new JSONObject(events.get(states().indexOf("didEncounterError")));
        assertFalse(error.getJSONObject("params").getBoolean("isQueueFull"));
    }

    @Test
    public void aFatalErrorClosesThePlayer() throws Exception {
        call("setSource", "[[{\"music_video_id\":\"1001\"}]]");
        awaitState("didPlay");

        // as the failure handler of the player's control thread (the newest one) reports a failure there
        final HandlerThread controlThread = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().endsWith("/controlThread")).max(Comparator.comparingLong(Thread::getId)).get();
        // Earlier tests leave older threads whose names end in /controlThread. The filter above
        // picks the one with the highest id, the newest. Posting to its looper makes the fatal
        // failure arrive on that thread.
        new Handler(controlThread.getLooper()).post(() -> PlayerSingleton.getInstance(null).getPlayerContext().getErrorHandler()
                .fail(PlayerException.make(ErrorCode.GENERAL_ERROR).setLevel(PlayerException.Level.FATAL)));
        awaitState("didEncounterFatalError");
        final int closed = events.size();
        // No event may follow the fatal error during the next 1500 ms.
        host.run(1500);

        assertEquals(closed, events.size());
    }

    @Test
    public void theSpinnerShowsWhileLoadingAndHidesWhilePlaying() throws Exception {
        final View spinner = activity.findViewById(R.id.loading_panel);
        final List<Boolean> seen = new ArrayList<>(List.of(false));
        // onStep is set on host and runs as time advances. It appends an entry to seen only when
        // the spinner's visibility changes, starting from hidden. So false, true, false means the
        // spinner showed once and hid once.
        host.onStep = () -> {
            if (seen.get(seen.size() - 1) != (spinner.getVisibility() == View.VISIBLE)) {
                seen.add(spinner.getVisibility() == View.VISIBLE);
            }
        };
        call("setSource", "[[{\"music_video_id\":\"1001\"}]]");
        awaitState("didProgress");

        assertEquals(List.of(false, true, false), seen);
    }

    @Test
    public void getDurationRepliesZeroBeforeAVideoAndAfterStop() throws Exception {
        // Duration reads 0.0 before any source is set, and again after stop unloads the item.
        assertEquals("0.0", call("getDuration", "[]"));
        call("setSource", "[[{\"music_video_id\":\"1001\"}]]");
        awaitState("didPlay");
        call("stop", "[]");
        awaitState("didUnloadContentItem");

        assertEquals("0.0", call("getDuration", "[]"));
    }

    /** Calls the plugin as the page does; returns its reply's message, if any. */
    private String call(String action, String args) throws JSONException {
        final List<String> replies = new ArrayList<>();
        // The action name is used as the callback id. Only the first reply is returned, or null if
        // there was none.
        Host.exec(activity, plugin, action, args, action, result -> replies.add(result.getMessage()));
        // Runs with no extra time before the replies are read, so a reply that arrives while
        // pending work runs is still counted.
        host.run(0);
        return replies.isEmpty() ? null : replies.get(0);
    }

    private void awaitState(String state) throws JSONException {
        awaitState(state, 1);
    }

    private void awaitState(String state, int count) throws JSONException {
        // Polls up to 150 steps of 100 ms (15 s of time) until the state has appeared count times.
        for (int i = 0; i < 150 && states().stream().filter(state::equals).count() < count; i++) {
            host.run(100);
        }
        // skip(count - 1) then findFirst gives the count-th occurrence, or null if fewer arrived;
        // for example, count 2 with one match gives null and fails with the states seen.
        assertNotNull(state + " x" + count + " in " + states(), states().stream().filter(state::equals).skip(count - 1).findFirst().orElse(null));
    }

    private List<String> states() throws JSONException {
        final List<String> states = new ArrayList<>();
        for (String event : events) {
            // Events are parsed again on every call, so the result includes events added since the
            // last call.
            states.add(new JSONObject(event).getString("state"));
        }
        return states;
    }

    private List<String> only(List<String> wanted) throws JSONException {
        final List<String> states = states();
        // retainAll keeps the order and duplicates of the wanted states, so whole transition
        // sequences can be compared.
        states.retainAll(wanted);
        return states;
    }
}
