/*
 * Keeps a running total of the size of each non-seek playhead move, in milliseconds, fed by the
 * player delegate registered at construction. getValue converts the total to a requested unit,
 * reset zeroes it, and close releases the delegate through the DelegateManager.
 */
package com.quadafen.android.player.util;

import android.support.annotation.NonNull;

import com.quadafen.android.player.CorePlayer;
import com.quadafen.android.player.model.PlayheadChangeType;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.mgmt.DelegateManager;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.SafeCloseable;

import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * ElapsedCounter observes the playhead changes of a CorePlayer and accumulates the total amount of time elapsed while
 * the content is playing.  Seeks are not counted.
 */
public class ElapsedCounter implements SafeCloseable {
    private long counter;

    @Owned
    @NonNull
    private final DelegateManager delegateManager = new DelegateManager();

    public ElapsedCounter(final CorePlayer<?> eventSource) {
        delegateManager.register(eventSource, new CorePlayer.DelegateBase() {
            @Override
            public void playheadChanged(
                    final PlayheadChangeType type,
                    final VMNRendition contentReference,
                    final long previousPosition,
                    final long nextPosition,
                    final TimeUnit unit) {
                // Math.abs makes backward moves count too: a move from 5 to 3 in SECONDS adds
                // 2000. Converting to MILLISECONDS truncates, so 1500 MICROSECONDS adds only 1.
                if (type != PlayheadChangeType.Seeked) {
                    counter += Math.abs(MILLISECONDS.convert(
                            nextPosition - previousPosition, unit));
                }
            }
        });
    }

    public long getValue(final TimeUnit unit) {
        // Conversion truncates, so 2500 ms read in SECONDS gives 2.
        return unit.convert(counter, MILLISECONDS);
    }

    public void reset() {
        counter = 0;
    }

    @Override
    public void close() {
        delegateManager.close();
    }
}
