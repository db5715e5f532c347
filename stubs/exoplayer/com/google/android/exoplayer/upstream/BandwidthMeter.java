// Stand-in for ExoPlayer v1's BandwidthMeter, written from this project's calls (which subclass it anonymously).
package com.google.android.exoplayer.upstream;

/** Estimates the bandwidth from the transfers it hears about. */
public interface BandwidthMeter extends TransferListener {

    /** @return the estimate in bits per second, or -1 when there is none yet */
    long getBitrateEstimate();
}
