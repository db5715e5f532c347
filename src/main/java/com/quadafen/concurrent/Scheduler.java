/*
 * Declares a closeable scheduler that runs runnables now, after a delay or at a given time, with
 * removeCallbacks and repost variants to cancel or reschedule one.
 */
package com.quadafen.concurrent;

import com.quadafen.mgmt.SafeCloseable;

public interface Scheduler extends SafeCloseable {
    public boolean post(Runnable r);
    public boolean postDelayed(Runnable r, long delayMillis);
    public boolean repost(Runnable r);
    public boolean repostDelayed(Runnable r, long delayMillis);
    public void removeCallbacks(Runnable r);
    public boolean postAtTime(Runnable r, long uptimeMillis);
    public boolean repostAtTime(Runnable r, long uptimeMillis);
}
