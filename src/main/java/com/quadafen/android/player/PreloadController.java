/*
 * Decides when to start preloading. Each setPlayerState call checks buffering and position against
 * the duration, which is converted to whole seconds at construction. The delegate runs once the
 * item is fully buffered and the position is near the end. Nothing records that the delegate has
 * fired, so it can run again on every later qualifying call.
 */
package com.quadafen.android.player;

import java.util.concurrent.TimeUnit;

public class PreloadController {
    private static final float BUFFERED_PERCENTAGE = 100.0f;
    private static final double COMPLETION_PERCENTAGE = 0.8d;
    private static final int MINIMUM_TIME_TO_TRIGGER = 20;
    private final long duration;
    private final Runnable preloadDelegate;

    public PreloadController(long newDuration, TimeUnit timeUnit, Runnable delegate) {
        this.duration = timeUnit.toSeconds(newDuration);
        this.preloadDelegate = delegate;
    }

    public void setPlayerState(long playerPosition, TimeUnit timeUnit, float percentBufferedOfTotalLength) {
        if (percentBufferedOfTotalLength >= 1.0f) {
            // Both sides are truncated to whole seconds. For a duration of 60 s the delegate fires
            // from 40 s (60 − 20), before the 48 s mark (0.8 × 60). For 300 s it fires from 240 s,
            // because 0.8 × 300 is lower than 280.
            if (timeUnit.toSeconds(playerPosition) >= this.duration - MINIMUM_TIME_TO_TRIGGER || ((double) timeUnit.toSeconds(playerPosition)) >= COMPLETION_PERCENTAGE * ((double) this.duration)) {
                this.preloadDelegate.run();
            }
        }
    }
}
