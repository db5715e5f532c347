/*
 * Checks that BaseErrorHandler passes each failure to its registered delegates in registration
 * order and stops calling a delegate once it is unregistered. Also checks that Lazy runs its
 * supplier once under concurrent get calls, and that close disposes of a value only if one was
 * made.
 */
package com.quadafen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quadafen.mgmt.Lazy;
import com.quadafen.mgmt.SafeCloseable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ErrorHandlerAndLazyTest {

    @Test
    public void baseErrorHandlerRepeatsEachFailureToItsDelegates() {
        List<String> seen = new ArrayList<>();
        ErrorHandler.Delegate first = e -> seen.add("first " + e.getErrorCode().code);
        ErrorHandler.Delegate second = e -> seen.add("second " + e.getErrorCode().code);
        BaseErrorHandler handler = new BaseErrorHandler();
        handler.registerDelegate(first);
        handler.registerDelegate(second);

        handler.fail(PlayerException.make(ErrorCode.GENERAL_ERROR));
        handler.unregisterDelegate(first);
        // With first removed, only second sees OTHER, which makes three entries in all.
        handler.fail(PlayerException.make(new ErrorCode("OTHER", "other")));

        assertEquals(List.of("first GENERAL_ERROR", "second GENERAL_ERROR", "second OTHER"), seen);
    }

    @Test
    public void lazyComputesOnceAcrossThreadsAndClosesWhatItMade() throws Exception {
        AtomicInteger made = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        Lazy<SafeCloseable> lazy = new Lazy<>(() -> {
            made.incrementAndGet();
            // The sleep keeps the first computation running while the other pool threads call get.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return closed::incrementAndGet;
        });
        // Never read, so closing it must neither compute a value nor close anything; made staying
        // at 1 shows this.
        Lazy<SafeCloseable> unused = new Lazy<>(() -> { made.incrementAndGet(); return closed::incrementAndGet; });

        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<SafeCloseable>> values = new ArrayList<>();
        for (int i = 0; i < 4; i++) values.add(pool.submit(lazy::get));
        // Each future must hold the very instance a later direct get returns, so all five calls
        // share one value.
        for (Future<SafeCloseable> value : values) assertSame(lazy.get(), value.get());
        pool.shutdown();
        unused.close();
        lazy.close();

        // One creation across four pool threads and the test thread, and one close, which comes
        // from lazy's value only.
        assertEquals(1, made.get());
        assertEquals(1, closed.get());
    }
}
