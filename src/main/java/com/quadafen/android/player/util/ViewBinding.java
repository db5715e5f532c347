/*
 * Adds a view to a parent and removes it again on close, with both changes posted through a
 * scheduler on the main looper. Because of this, the constructor and close can be called from any
 * thread. Subclasses add their own cleanup by overriding doClose.
 */
package com.quadafen.android.player.util;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.quadafen.android.concurrent.WeakHandler;
import com.quadafen.concurrent.Scheduler;
import com.quadafen.mgmt.SafeCloseable;

public class ViewBinding implements SafeCloseable {

    protected final @NonNull ViewGroup parentView;
    private final View managedView;
    private final Scheduler scheduler = new WeakHandler(Looper.getMainLooper());

    public ViewBinding(ViewGroup parentView, View managedView) {
        this.parentView = parentView;
        this.managedView = managedView;
        scheduler.post(() -> {
            parentView.addView(managedView);
        });
    }

    public View getManagedView() {
        return managedView;
    }

    @Override
    public final void close() {
        scheduler.post(() -> {
            parentView.removeView(managedView);
        });
        // doClose runs at once on the calling thread and does not wait for the posted removal to
        // run.
        doClose();
    }

    /**
     * Empty by default; close is final, so this is the only place a subclass can add cleanup.
     */
    protected void doClose() {

    }
}
