// Stand-in for ExoPlayer v1's DefaultBandwidthMeter, written from this project's calls.
package com.google.android.exoplayer.upstream;

/**
 * Measures the bytes moved while at least one transfer is open, against wall-clock time, and averages each such
 * span into the estimate (the newest span weighs half).
 */
public class DefaultBandwidthMeter implements BandwidthMeter {

    private int openTransfers;
    private long spanStartNanos;
    private long spanBytes;
    private long bitrateEstimate = -1;

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart() {
        if (openTransfers++ == 0) {
            spanStartNanos = System.nanoTime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(int bytesTransferred) {
        spanBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd() {
        final long now = System.nanoTime();
        final long elapsedNanos = now - spanStartNanos;
        if (spanBytes > 0 && elapsedNanos > 0) {
            final long bitrate = spanBytes * 8 * 1_000_000_000L / elapsedNanos;
            bitrateEstimate = bitrateEstimate == -1 ? bitrate : (bitrateEstimate + bitrate) / 2;
            spanBytes = 0;
            spanStartNanos = now;
        }
        if (openTransfers > 0) {
            openTransfers--;
        }
    }
}
