package com.quadafen.android.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quadafen.concurrent.AbstractWeakScheduler;

/**
 * A {@link com.quadafen.concurrent.Scheduler} on a {@link Looper}. Closing it drops what it has
 * not run yet.
 */
public class WeakHandler extends AbstractWeakScheduler {

    private final Handler handler;

    public WeakHandler(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public boolean postAtTime(Runnable r, long timeMillis) {
        // AbstractWeakScheduler counts in wall-clock time; the Handler in uptime
        return handler.postAtTime(r, SystemClock.uptimeMillis() + timeMillis - System.currentTimeMillis());
    }

    @Override
    public void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    @Override
    public void close() {
        handler.removeCallbacksAndMessages(null);
    }
}
