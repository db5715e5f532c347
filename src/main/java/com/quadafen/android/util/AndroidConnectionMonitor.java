/*
 * Polls the connectivity manager every CHECK_INTERVAL_MS through the given scheduler. It raises
 * connectionStatusChanged only when the connected state flips. The state starts as connected, so a
 * first poll that finds no network raises false, while one that finds a network raises nothing.
 * Each run posts itself again, so polling keeps going for as long as the scheduler runs posts.
 */
package com.quadafen.android.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadafen.concurrent.BasicSignal;
import com.quadafen.concurrent.Scheduler;
import com.quadafen.concurrent.Signal;
import com.quadafen.mgmt.SafeCloseable;
import com.quadafen.util.ConnectionMonitor;

/**
 * {@link ConnectionMonitor} implementation which polls {@link ConnectivityManager} to determine
 * when Internet connection status changes and broadcasts it using {@link Signal} instance.
 */
public class AndroidConnectionMonitor implements SafeCloseable, ConnectionMonitor {

    public static final int CHECK_INTERVAL_MS = 1000;
    private final BasicSignal<Boolean> connectionStatusChanged = new BasicSignal<>();

    private final Runnable connectionMonitor = new Runnable() {
        @Override
        public void run() {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A null active network counts as disconnected; otherwise the network must be both
            // available and connected or connecting.
            boolean isConnectedNow = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnectedOrConnecting();
            if (isConnected != isConnectedNow) {
                isConnected = isConnectedNow;
                connectionStatusChanged.raise(isConnected);
            }
            // The repost happens after the check, so polls are spaced one interval apart plus the
            // time each check takes.
            scheduler.postDelayed(connectionMonitor, CHECK_INTERVAL_MS);
        }
    };

    private final ConnectivityManager connectivityManager;

    private final Scheduler scheduler;

    private boolean isConnected;

    public AndroidConnectionMonitor(ConnectivityManager connectivityManager, Scheduler scheduler) {
        this.connectivityManager = connectivityManager;
        this.scheduler = scheduler;
        isConnected = true;
        scheduler.postDelayed(connectionMonitor, CHECK_INTERVAL_MS);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public Signal<Boolean> connectionStatusChanged() {
        return connectionStatusChanged;
    }

    @Override
    public void close() {
        scheduler.close();
    }
}
