package com.quadafen.util;

/**
 * A point in time, in milliseconds since the epoch.
 */
public final class DateTime {

    private final long millis;

    public DateTime(long millis) {
        this.millis = millis;
    }

    public static DateTime adjust(DateTime basePoint, long offsetMillis) {
        return new DateTime(basePoint.millis + offsetMillis);
    }
}
