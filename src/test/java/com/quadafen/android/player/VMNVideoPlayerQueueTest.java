/*
 * Drives VMNVideoPlayerImpl with a fake content player that records each item it is handed, and a
 * proxied core player that records each method name called on it. setUp enqueues a, b and c. Each
 * test then moves the player on in one of two ways: by calling the delegate the player registered
 * on the fake, as the end of an item would, or by failing through the shared error handler. It
 * then checks the load history, the queue and the reported levels.
 */
package com.quadafen.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quadafen.android.concurrent.LooperExecutorWrapper;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.instrumentation.InstrumentationService;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.functional.Optional;
import com.quadafen.util.BaseErrorHandler;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.PlayerException;
import com.quadafen.util.PlayerException.Level;
import com.quadafen.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's queue and how it answers each error level. The control thread is the main looper here. */
@RunWith(RobolectricTestRunner.class)
public class VMNVideoPlayerQueueTest {

    /**
     * One proxy stands for every loaded item, so the tests tell loads apart only through the
     * loaded list.
     */
    private static final VMNContentItem ITEM = Utils.simpleProxy(VMNContentItem.class, Utils.emptyInvocationHandler());

    /** In place of ContentPlayerImpl: loads what it is given and says so, as that one does. */
    static class FakeContentPlayer implements ContentPlayer {
        /**
         * Holds each setContent argument in call order, with null recorded where the Optional was
         * empty, as after clear.
         */
        final List<PreparedContentItem<?>> loaded = new ArrayList<>();
        Delegate delegate;
        Optional<VMNContentItem> content = Optional.empty();
        boolean playWhenReady, closed;

        /**
         * The delegate must be registered before the first non-empty call. contentItemLoaded is
         * then called before this returns, so the player learns of the load synchronously.
         */
        @Override public void setContent(Optional<PreparedContentItem<?>> next) {
            loaded.add(next.orElse(null));
            content = next.transform(p -> ITEM);
            content.with(item -> delegate.contentItemLoaded(item, PlayheadPosition.ZERO));
        }
        @Override public Optional<VMNContentItem> getContent() { return content; }
        @Override public void setPlayWhenReady(boolean playState) { playWhenReady = playState; }
        @Override public boolean willPlayWhenReady() { return playWhenReady; }
        @Override public PlayheadPosition getPosition() { return PlayheadPosition.ZERO; }
        @Override public void setPosition(PlayheadPosition position) { }
        @Override public void registerDelegate(Delegate d) { delegate = d; }
        @Override public void unregisterDelegate(Delegate d) { }
        @Override public void close() { closed = true; }
    }

    private final FakeContentPlayer content = new FakeContentPlayer();
    /**
     * Method names called on the core proxy, in call order; the fatal test looks for close here.
     */
    private final List<String> coreCalls = new ArrayList<>();
    private final List<Level> reported = new ArrayList<>();
    /**
     * Shared with the player, so the tests inject errors by calling fail on it.
     */
    private final BaseErrorHandler errorHandler = new BaseErrorHandler();
    private VMNVideoPlayerImpl player;
    private final PreparedContentItem<?> a = prepared(), b = prepared(), c = prepared(), d = prepared();

    private static PreparedContentItem<?> prepared() {
        return Utils.simpleProxy(PreparedContentItem.class, Utils.emptyInvocationHandler());
    }

    @Before
    public void setUp() {
        // in place of ExoCorePlayer: only notes what it is asked
        CorePlayer<?> core = Utils.simpleProxy(CorePlayer.class, new Utils.ObjectInvocationHandler() {
            @Override protected Object doInvoke(Object proxy, java.lang.reflect.Method method, Object... args) {
                coreCalls.add(method.getName());
                return null;
            }
        });
        // The main Looper serves both as executor and as looper, so the player's posted work runs
        // where Robolectric runs the test.
        player = new VMNVideoPlayerImpl(content, core, new LooperExecutorWrapper(Looper.getMainLooper()),
                new InstrumentationService(() -> 0L), errorHandler, Optional.of(Looper.getMainLooper()),
                Collections.emptySet(), true, new LoadingManager());
        player.registerDelegate(new VMNPlayerDelegateBase() {
            @Override public void didEncounterError(PlayerException exception) {
                reported.add(exception.getLevel());
            }
        });
        // In an idle player the first enqueue loads a straight away, while b and c stay queued, as
        // the first test's opening asserts show.
        player.enqueue(a);
        player.enqueue(b);
        player.enqueue(c);
    }

    @Test
    public void queuedItemsFollowEachOtherToTheirEndAndClearEmptiesTheQueue() {
        assertEquals(List.of(a), content.loaded);
        assertEquals(List.of(b, c), player.getQueuedItems());

        content.delegate.contentItemEnded(ITEM, false); // cut short: no advance
        assertEquals(List.of(a), content.loaded);
        // Each completed end loads the next queued item: this one loads b, the next one loads c.
        content.delegate.contentItemEnded(ITEM, true);
        content.delegate.contentItemEnded(ITEM, true);
        content.delegate.contentItemEnded(ITEM, true); // nothing left to follow c
        assertEquals(List.of(a, b, c), content.loaded);

        player.enqueue(d); // after the last item ended, a new one plays at once
        // While d is playing, a only joins the queue, so the load list still ends with d.
        player.enqueue(a);
        assertEquals(List.of(a, b, c, d), content.loaded);
        // Clearing also unloads the current item through setContent with an empty Optional, which
        // is recorded as the trailing null.
        player.clear();
        assertEquals(List.of(), player.getQueuedItems());
        // Arrays.asList is used because List.of rejects null elements.
        assertEquals(Arrays.asList(a, b, c, d, null), content.loaded);
    }

    @Test
    public void criticalErrorsAdvanceAndFatalOnesClose() {
        // A nonfatal error is only reported: a stays loaded.
        errorHandler.fail(PlayerException.make(ErrorCode.GENERAL_ERROR).setLevel(Level.NONFATAL));
        assertEquals(List.of(a), content.loaded);

        PlayerException critical = PlayerException.make(ErrorCode.GENERAL_ERROR).setLevel(Level.CRITICAL);
        // A critical error is reported, kept in exceptionReference, and skips to the next queued
        // item.
        errorHandler.fail(critical);
        assertEquals(List.of(a, b), content.loaded);
        assertSame(critical, player.exceptionReference.get());
        assertEquals(List.of(Level.NONFATAL, Level.CRITICAL), reported);

        // A fatal error loads nothing further and closes both the content player and the core
        // player.
        errorHandler.fail(PlayerException.make(ErrorCode.GENERAL_ERROR).setLevel(Level.FATAL));
        assertEquals(List.of(a, b), content.loaded);
        assertTrue(content.closed);
        assertTrue(coreCalls.contains("close"));
    }
}
