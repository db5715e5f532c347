/*
 * Drives ContentPlayerImpl with a proxy core player that records each rendition it is handed and a
 * buffer controller that records each rendition it prepares, while control work runs on
 * Robolectric's main looper. A test sets content, triggers pre-loading of the next clip, waits for
 * the log line that pre-loading started, and idles the looper. It then seeks or swaps content and
 * checks which prepared rendition the core received last. The tests check that a seek or new
 * content after pre-loading plays what was asked for, and that a clip pre-loaded for the current
 * item is handed on when the clip before it ends.
 */
package com.quadafen.android.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadafen.android.concurrent.LooperExecutorWrapper;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentItemImpl;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.model.VMNRenditionImpl;
import com.quadafen.android.player.rendition.BufferController;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Optional;
import com.quadafen.log.LogHandler;
import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ContentPlayerImpl's pre-loading of the next clip, with the control thread on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class ContentPlayerPreloadTest {

    /**
     * A minimal prepared rendition that keeps its rendition and start position in milliseconds, so
     * assertions can read what was prepared. Buffering and closing do nothing.
     */
    static class Prepared implements PreparedRendition {
        final VMNRendition rendition;
        final long position;
        Prepared(VMNRendition rendition, long position) { this.rendition = rendition; this.position = position; }
        /**
         * Converts from the stored milliseconds: 3000 asked for in SECONDS gives 3.
         */
        @Override public long getPreparedPosition(TimeUnit unit) { return unit.convert(position, MILLISECONDS); }
        @Override public VMNRendition getRendition() { return rendition; }
        @Override public void startBuffering() { }
        @Override public void close() { }
    }

    private final List<Prepared> loaded = new ArrayList<>(); // what the core player was given
    private final List<Prepared> prepared = new ArrayList<>(); // what the buffer controller made
    /**
     * One permit is released per pre-loading log line, and preload() takes one, so each call waits
     * for its own start message.
     */
    private final Semaphore preloads = new Semaphore(0);
    private ContentPlayerImpl player;

    @Before
    public void setUp() {
        // VERBOSE lets the pre-loading message reach the handler; tearDown restores INFO and a
        // dummy handler so later tests do not keep this handler.
        PLog.setMinimumLevel(PLog.VERBOSE);
        PLog.setLogHandler((level, tag, message, tr) -> {
            if (message.startsWith("Pre-loading for next clip started")) preloads.release();
        });
        // Only setRendition is recorded; every other core call does nothing and returns null.
        final CorePlayer<?> core = Utils.simpleProxy(CorePlayer.class, new Utils.ObjectInvocationHandler() {
            @Override protected Object doInvoke(Object proxy, java.lang.reflect.Method method, Object... args) {
                // An empty Optional adds nothing, so loaded holds only real renditions, in the
                // order the core got them.
                if (method.getName().equals("setRendition")) ((Optional<Prepared>) args[0]).with(loaded::add);
                return null;
            }
        });
        final BufferController<Prepared> buffer = new BufferController<Prepared>() {
            @Override public Prepared prepare(VMNRendition rendition, long position, TimeUnit unit) {
                final Prepared p = new Prepared(rendition, unit.toMillis(position));
                // Locked so the list stays consistent if prepare is called from more than one
                // thread.
                synchronized (prepared) { prepared.add(p); }
                return p;
            }
            @Override public Prepared prepare(InstrumentationSession s, VMNRendition rendition, long position, TimeUnit unit) {
                // The instrumented overload ignores the session and records the same way.
                return prepare(rendition, position, unit);
            }
            @Override public void registerDelegate(Delegate delegate) { }
            @Override public void unregisterDelegate(Delegate delegate) { }
            @Override public void close() { }
        };
        // Work posted through this wrapper runs only when the main looper is idled, which
        // preload() does after each pre-load.
        player = new ContentPlayerImpl(core, new LooperExecutorWrapper(Looper.getMainLooper()), buffer, null);
    }

    @After
    public void tearDown() {
        player.close();
        PLog.setMinimumLevel(PLog.INFO);
        PLog.setLogHandler(new LogHandler.DummyLogHandler());
    }

    @Test
    public void aSeekAfterPreloadingPlaysTheSeekTarget() throws Exception {
        final VMNContentItem item = item("a", 3);
        // Three 10 s clips; content() starts the item at clip 0 with a rendition already prepared
        // at 0.
        player.setContent(Optional.of(content(item)));
        // Pre-loads clip 1, the one after the playing clip 0.
        preload();
        player.setPosition(PlayheadPosition.indexedPosition(1, 3000, MILLISECONDS));
        // The seek lands in clip 1 at 3 s, so the core must get clip 1 prepared at 3000 ms; the
        // position check shows the seek decided where it starts.
        assertEquals(item.getClip(1).getRendition(), last().rendition);
        assertEquals(3000, last().position);

        preload(); // of clip 2
        // Seeking back must hand the core clip 0, not the pre-loaded clip 2.
        player.setPosition(PlayheadPosition.indexedPosition(0, 0, MILLISECONDS));
        assertEquals(item.getClip(0).getRendition(), last().rendition);
    }

    @Test
    public void aNewItemAfterPreloadingPlaysAndPreloadsItsOwnClips() throws Exception {
        // This item's clip 1 is pre-loaded and then left behind when new content is set.
        player.setContent(Optional.of(content(item("a", 2))));
        preload();

        final VMNContentItem next = item("b", 3);
        player.setContent(Optional.of(content(next)));
        // Reports through the delegate, as the core would, that clip 0 of the new item ended; the
        // player must go on to that item's clip 1, not the old item's pre-load.
        player.coreDelegate.renditionEnded(next.getClip(0).getRendition(), true);
        assertEquals(next.getClip(1).getRendition(), last().rendition);

        preload(); // of clip 2, left unplayed
        final VMNContentItem third = item("c", 2);
        player.setContent(Optional.of(content(third)));
        preload();
        // The latest preparation is the pre-load triggered for the third item.
        final Prepared preloaded = prepared.get(prepared.size() - 1);
        assertEquals(third.getClip(1).getRendition(), preloaded.rendition);
        player.coreDelegate.renditionEnded(third.getClip(0).getRendition(), true);
        // assertSame: the core must get the very pre-loaded object, not a fresh preparation of the
        // same rendition.
        assertSame(preloaded, last());
    }

    /** Fires the preload as the preload controller does, and waits until the clip ahead is pre-loaded. */
    private void preload() throws InterruptedException {
        // Calls the trigger directly instead of waiting for play to near the end of the clip.
        player.maybePreloadContent();
        // Waits at most ten seconds for the start message; a false result fails with "no
        // pre-loading".
        assertTrue("no pre-loading", preloads.tryAcquire(10, SECONDS));
        // Runs whatever the pre-load posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Prepared last() {
        // Throws if the core has not been given anything yet.
        return loaded.get(loaded.size() - 1);
    }

    private static VMNContentItem item(String name, int clips) {
        // Ids and playlist URIs are built from the name and the index (for example "a1"), so every
        // clip is distinct; each rendition is HLS and 10 s long.
        final VMNContentItemImpl.Builder builder = new VMNContentItemImpl.Builder(
                MGID.make("mgid:arc:episode:test:" + name), "app", "{}", false);
        final List<VMNClip> list = new ArrayList<>();
        for (int i = 0; i < clips; i++) {
            list.add(new VMNClipImpl.Builder(MGID.make("mgid:arc:video:test:" + name + i))
                    .rendition(new VMNRenditionImpl.Builder(URI.create("http://localhost/" + name + i + ".m3u8"),
                            VMNRendition.DeliveryType.HLS).duration(10L, SECONDS).build()).build());
        }
        return builder.clips(list).build();
    }

    private static PreparedContentItem<Prepared> content(VMNContentItem item) {
        final VMNContentSession session = new VMNContentSession.Builder(item).position(PlayheadPosition.ZERO).build();
        final PreparedContentItem.Data<Prepared> data = new PreparedContentItem.Data<Prepared>() {
            // Created once per data object, so repeated getPreparedRendition calls return the same
            // clip 0 instance, prepared at 0.
            final Prepared rendition = new Prepared(item.getClip(0).getRendition(), 0);
            @Override public VMNContentItem getContentItem() { return item; }
            @Override public Prepared getPreparedRendition() { return rendition; }
            @Override public VMNClip getPreparedClip() { return item.getClip(0); }
        };
        return new PreparedContentItem<Prepared>() {
            // An already-completed future, so the player has the data without waiting.
            @Override public SignallingFuture<Data<Prepared>> getData() { return SignallingExecutors.completedFuture(data); }
            @Override public VMNContentSession getSession() { return session; }
            @Override public void close() { }
        };
    }
}
