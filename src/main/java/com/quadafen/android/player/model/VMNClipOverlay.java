/*
 * Holds one image overlay shown over a clip for a time window, with its size, source URI and two
 * float factors. Start and end times are normalised to milliseconds in the constructor whatever
 * unit the caller uses, and converted back to the requested unit by the getters. equals and
 * hashCode compare every field.
 */
package com.quadafen.android.player.model;

import java.io.Serializable;
import java.net.URI;
import java.util.concurrent.TimeUnit;

public class VMNClipOverlay implements Serializable {
    private static final long serialVersionUID = 2818783566304840279L;

    public enum ImageFormat {
        PNG,
        JPEG,
        WEBP,
        UNKNOWN
    }

    private final ImageFormat format;
    private final long startTime;
    private final long endTime;
    private final int width;
    private final int height;
    private final URI src;
    private final float xFactor;
    private final float yFactor;

    /**
     * Times are converted with TimeUnit.toMillis, which saturates at Long.MAX_VALUE or
     * Long.MIN_VALUE instead of overflowing.
     */
    public VMNClipOverlay(ImageFormat format, URI src, long startTime, long endTime, TimeUnit timeUnit, int width, int height, float xFactor, float yFactor) {
        this.format = format;
        this.src = src;
        this.startTime = timeUnit.toMillis(startTime);
        this.endTime = timeUnit.toMillis(endTime);
        this.width = width;
        this.height = height;
        this.xFactor = xFactor;
        this.yFactor = yFactor;
    }

    public ImageFormat getFormat() {
        return format;
    }

    public float getXFactor() {
        return xFactor;
    }

    public float getYFactor() {
        return yFactor;
    }

    /**
     * Converts from the stored milliseconds with truncation: a start of 2 SECONDS is stored as
     * 2000, reads back as 2 in SECONDS and 0 in MINUTES.
     */
    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTime, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTime, TimeUnit.MILLISECONDS);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public URI getSource() {
        return src;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VMNClipOverlay that = (VMNClipOverlay) o;

        // Float.compare treats NaN as equal to NaN and tells 0.0f from -0.0f, unlike ==.
        return Float.compare(that.xFactor, xFactor) == 0
                && Float.compare(that.yFactor, yFactor) == 0
                && startTime == that.startTime
                && endTime == that.endTime
                && width == that.width
                && height == that.height
                && format == that.format
                && src.equals(that.src);
    }

    @Override
    public int hashCode() {
        int result = format.hashCode();
        // Both +0.0f and -0.0f compare equal to +0.0f here, so either zero hashes to 0; equal
        // overlays still get equal hashes.
        result = 31 * result + (xFactor != +0.0f ? Float.floatToIntBits(xFactor) : 0);
        result = 31 * result + (yFactor != +0.0f ? Float.floatToIntBits(yFactor) : 0);
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + src.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "VMNClipOverlay{" +
                "format=" + format +
                ", xFactor=" + xFactor +
                ", yFactor=" + yFactor +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", width=" + width +
                ", height=" + height +
                ", src=" + src +
                '}';
    }
}
