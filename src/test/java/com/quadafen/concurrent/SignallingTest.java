/*
 * Covers two helpers. The first is a subList view of a SignallingList, which must follow adds,
 * removes and clears made through it. The second is a SchedulerUpdater driven by a fake Scheduler
 * that only collects posted runnables, so the test runs them by hand and counts the pending loops.
 */
package com.quadafen.concurrent;

import static org.junit.Assert.assertEquals;

import com.quadafen.concurrent.SignallingCollections.SignallingList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SignallingTest {

    @Test
    public void subListFollowsElementsAddedAndRemovedThroughIt() {
        SignallingList<String> list = SignallingCollections.signallingList(Arrays.asList("a", "b", "c", "d"));
        // Indices 1 to 3 cover "b" and "c"; the view must grow and shrink with its own edits.
        List<String> sub = list.subList(1, 3);

        sub.add("x");
        assertEquals(Arrays.asList("b", "c", "x"), new ArrayList<>(sub));
        sub.remove(0);
        sub.remove(0);
        assertEquals(Arrays.asList("x"), new ArrayList<>(sub));
        sub.clear();
        // Clearing the view removes only its remaining "x", leaving "a" and "d" in the parent.
        assertEquals(Arrays.asList("a", "d"), new ArrayList<>(list));
    }

    @Test
    public void restartBeforeThePendingLoopRunsKeepsOneLoop() {
        List<Runnable> pending = new ArrayList<>();
        Scheduler scheduler = new AbstractWeakScheduler() {
            @Override
            public boolean postAtTime(Runnable r, long uptimeMillis) {
                // The time is ignored, so each runnable waits in pending until the test runs it.
                return pending.add(r);
            }

            @Override
            public void removeCallbacks(Runnable r) {
                pending.remove(r);
            }

            @Override
            public void close() {
                pending.clear();
            }
        };
        AtomicInteger updates = new AtomicInteger();
        SchedulerUpdater updater = new SchedulerUpdater(scheduler, 1, TimeUnit.SECONDS);
        updater.registerDelegate(updates::incrementAndGet);

        // As the asserts show, each start fires one update at once and posts the next loop, and
        // stop must withdraw the posted loop. So start, stop, start gives 2 updates and a single
        // pending runnable, not two.
        updater.start();
        updater.stop();
        updater.start();
        assertEquals(2, updates.get());
        assertEquals(1, pending.size());
        // Running the loop fires the third update and reposts itself, keeping exactly one pending.
        pending.remove(0).run();
        assertEquals(3, updates.get());
        assertEquals(1, pending.size());
    }
}
