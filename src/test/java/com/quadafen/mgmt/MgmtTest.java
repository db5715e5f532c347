/*
 * Checks that RetryThrottler's back-off grows when an action keeps failing, and that a
 * CollectionMonitor left unreferenced lets its thread end. The second test finds the monitor's
 * thread by the tag Utils generates for it. It then runs GC and finalization until the thread
 * stops or 100 joins of 100 ms (about 10 s) have passed.
 */
package com.quadafen.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.quadafen.util.Utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MgmtTest {

    @Test
    public void retryThrottlerBacksOffLongerWhenTheRetryFailsAgain() throws Exception {
        RetryThrottler throttler = new RetryThrottler(500, TimeUnit.MILLISECONDS);
        AtomicInteger runs = new AtomicInteger();
        Runnable failing = () -> {
            runs.incrementAndGet();
            throw new IllegalStateException("down");
        };
        // Both rounds run the action and rethrow its exception: the first is fresh, and the second
        // comes 600 ms later, past the 500 ms window.
        for (int i = 0; i < 2; i++) {
            try {
                throttler.throttle("key", failing);
                fail("the action fails");
            } catch (IllegalStateException expected) {
            }
            Thread.sleep(600); // past the first window; the second is twice as long
        }
        // Only 600 ms have passed since the second failure, inside its 1000 ms window, so the
        // throttler refuses without running the action and runs stays at 2.
        try {
            throttler.throttle("key", failing);
            fail("the second failure's window has not passed yet");
        } catch (RetryThrottler.FailureTooRecentException expected) {
        }
        assertEquals(2, runs.get());
    }

    @Test
    public void droppedCollectionMonitorStopsItsThread() throws Exception {
        Thread thread = startDroppedMonitor();
        for (int i = 0; i < 100 && thread.isAlive(); i++) {
            System.gc();
            System.runFinalization();
            thread.join(100);
        }
        assertFalse(thread.isAlive());
    }

    private static Thread startDroppedMonitor() {
        // The monitor is created inline and never stored, so nothing in the test keeps a reference
        // to it once this method returns.
        String name = Utils.generateTagFor(new CollectionMonitor(10, TimeUnit.MILLISECONDS));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) return thread;
        }
        throw new AssertionError("no thread " + name);
    }
}
