/*
 * Builds immediate, delayed and repost scheduling on the two operations subclasses supply,
 * postAtTime and removeCallbacks. Each repost variant first removes pending copies of the
 * runnable, then posts it again at the requested time.
 */
package com.quadafen.concurrent;

public abstract class AbstractWeakScheduler implements Scheduler {

    @Override
    public boolean post(Runnable r) {
        return postAtTime(r, System.currentTimeMillis());
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        return postAtTime(r, System.currentTimeMillis() + delayMillis);
    }

    @Override
    public boolean repost(Runnable r) {
        removeCallbacks(r);
        return post(r);
    }

    @Override
    public boolean repostDelayed(Runnable r, long delayMillis) {
        removeCallbacks(r);
        return postDelayed(r, delayMillis);
    }

    @Override
    public boolean repostAtTime(Runnable r, long uptimeMillis) {
        removeCallbacks(r);
        return postAtTime(r, uptimeMillis);
    }
}
