/*
 * Contract for tracking transfers and reporting a bitrate estimate; the constants are fallback
 * bitrates for Wi-Fi and mobile.
 */
package com.quadafen.android.player;

public interface BandwidthEstimator {
    static final long DEFAULT_WIFI_BITRATE = 2000000L;
    static final long DEFAULT_WWAN_BITRATE = 400000L;
    int getBandwithEstimateQuality();
    long getCurrentBandwidthEstimate();
    void recordConnectionEstablished();
    void recordConnectionEnded();
    void recordBytes(int bytes);
}
