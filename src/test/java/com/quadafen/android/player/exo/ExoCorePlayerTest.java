/*
 * Runs the real ExoCorePlayer and ExoBufferController built by an AndroidPlayerContext against HLS
 * streams from a local ContentServer. Player calls are handed to a control thread made by that
 * context through submit. await pumps the main Looper until each submitted task is done and fails
 * the test after ten seconds. The tests cover a rendition played to its end, a stream that fails
 * to load, and two live-stream refresh cases that must not leave the control thread stuck.
 */
package com.quadafen.android.player.exo;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer.hls.HlsSampleSource;
import com.quadafen.android.concurrent.LooperExecutor;
import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.CorePlayer;
import com.quadafen.android.player.model.PlayheadChangeType;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.model.VMNRenditionImpl;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Optional;
import com.quadafen.util.PlayerException;

import contentserver.ContentServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The real ExoCorePlayer and ExoBufferController, on the ExoPlayer stand-in, with streams from the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExoCorePlayerTest {

    private ContentServer server;
    private AndroidPlayerContext context;
    private LooperExecutor controlThread;

    @Before
    public void start() throws Exception {
        server = ContentServer.start(0);
        context = new AndroidPlayerContext(RuntimeEnvironment.getApplication(), "ad-id");
        controlThread = context.createPlayerControlThread();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void playsARenditionFromPrepareToItsEnd() throws Exception {
        // catalogue entry 1001 lasts 4 s; the player reports to this (the main) thread's Looper
        final ExoCorePlayer player = context.exoModule().exoCorePlayer(controlThread, true);
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        player.registerDelegate(new CorePlayer.DelegateBase() {
            @Override public void renditionLoaded(VMNRendition rendition) { seen.add("loaded"); }
            @Override public void renditionStarted(VMNRendition rendition, long position, TimeUnit unit) { seen.add("started"); }
            @Override public void renditionEnded(VMNRendition rendition, boolean completed) { seen.add("ended " + completed); }
            @Override public void playheadChanged(PlayheadChangeType type, VMNRendition rendition, long from, long to, TimeUnit unit) {
                seen.add(type.name());
            }
        });
        // Prepared to start at 0 ms; the prepared rendition is handed to the player on the control
        // thread below.
        final ExoPreparedRendition prepared = context.getExoBufferController().prepare(rendition("1001"), 0, MILLISECONDS);

        await(controlThread.submit(() -> player.setRendition(Optional.of(prepared)))).get();
        int seconds = 0;
        // Each pass moves the main Looper's clock by one second. Ten passes is the cap, so a stuck
        // player ends the loop and the asserts below fail.
        while (!seen.contains("ended true") && seconds < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(1, SECONDS);
            controlThread.submit(() -> { }).get(); // the per-second update has run
            seconds++;
        }

        // distinct keeps only the first of each repeated event such as Advanced, and limit 5 keeps
        // the sequence from load to end.
        assertEquals(Arrays.asList("loaded", "started", "Started", "Advanced", "ended true"),
                seen.stream().distinct().limit(5).collect(Collectors.toList()));
        // Four one-second steps for the four-second rendition; the position stops at 3999 ms, one
        // short of 4000.
        assertEquals(4, seconds);
        assertEquals(3999, player.getPosition(MILLISECONDS));
    }

    @Test
    public void aStreamThatFailsToLoadIsACriticalPlaybackError() throws Exception {
        // Consuming a prepared rendition returns the future of its sample source; for this id the
        // stream fails to load.
        final SignallingFuture<HlsSampleSource> source =
                context.getExoBufferController().prepare(rendition("no-such-id"), 0, MILLISECONDS).consume();

        try {
            await(source).get();
            // Reached only if the future completed without an error.
            fail();
        } catch (PlayerException e) {
            // The failure surfaces as the shared PLAYBACK_ERROR constant at critical level.
            assertSame(CorePlayer.PLAYBACK_ERROR, e.getErrorCode());
            assertEquals(PlayerException.Level.CRITICAL, e.getLevel());
        }
    }

    @Test
    public void aLiveRefreshThatFailsToPrepareLeavesTheControlThreadFree() throws Exception {
        final ExoBufferController buffers = context.getExoBufferController();
        // Prepared and consumed while the server is still up, so this source already holds the
        // master playlist.
        final SignallingFuture<HlsSampleSource> refreshed = await(buffers.prepare(live("1001"), 0, MILLISECONDS).consume());
        // The first consume prepares normally; every later one, as during a live refresh, returns
        // the already used source above.
        final ExoPreparedRendition prepared = buffers.new ExoPreparedRenditionImpl(null, live("1001"), 0, MILLISECONDS) {
            private boolean consumed;
            @Override public SignallingFuture<HlsSampleSource> consume() {
                if (consumed) {
                    return refreshed; // its master playlist is in; its media playlist will be gone
                }
                consumed = true;
                return super.consume();
            }
        };
        final ExoCorePlayer player = context.exoModule().exoCorePlayer(controlThread, true);
        await(controlThread.submit(() -> player.setRendition(Optional.of(prepared)))).get();
        // With the server gone, any playlist the refresh still has to fetch cannot be loaded.
        server.stop();

        await(controlThread.submit(() -> {
            player.setPlayWhenReady(false);
            player.setPlayWhenReady(true); // a live stream is refreshed when play resumes
        })).get();
        // An empty task that still completes shows the control thread is not blocked by the failed
        // refresh.
        await(controlThread.submit(() -> { })).get();
    }

    @Test
    public void unloadingALiveStreamWithARefreshQueuedReturns() throws Exception {
        final ExoCorePlayer player = context.exoModule().exoCorePlayer(controlThread, true);
        final ExoPreparedRendition prepared = context.getExoBufferController().prepare(live("1001"), 0, MILLISECONDS);
        await(controlThread.submit(() -> player.setRendition(Optional.of(prepared)))).get();

        // Holds the unload on the control thread until the refresh has been queued from this
        // thread.
        final CountDownLatch refreshQueued = new CountDownLatch(1);
        final Future<?> unloaded = controlThread.submit(() -> {
            try {
                refreshQueued.await();
            } catch (InterruptedException e) {
                // The Runnable cannot throw the checked exception, so it is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
            player.setRendition(Optional.empty());
        });
        player.setVideoSurface(null); // the view goes, on this thread: a refresh of the live stream is queued
        refreshQueued.countDown();
        // Passes only if the unload completes within await's ten-second limit.
        await(unloaded).get();
    }

    /** A rendition with no duration: a live stream. */
    private VMNRendition live(String id) {
        return new VMNRenditionImpl.Builder(URI.create(server.baseUrl() + "/hls/" + id + "/master.m3u8"),
                VMNRendition.DeliveryType.HLS).build();
    }

    /**
     * Same stream as live, but with a four-second duration, so it is not treated as a live stream.
     */
    private VMNRendition rendition(String id) {
        return new VMNRenditionImpl.Builder(URI.create(server.baseUrl() + "/hls/" + id + "/master.m3u8"),
                VMNRendition.DeliveryType.HLS).duration(4L, SECONDS).build();
    }

    /** Runs the main Looper, where the stand-ins answer, until the future is done. */
    private static <F extends Future<?>> F await(F future) throws InterruptedException {
        // Ten seconds from now; each pass runs all pending main Looper tasks, then sleeps briefly
        // so other threads can progress.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!future.isDone()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returned so the caller can chain get.
        return future;
    }
}
