/*
 * Holds a signed time shift in milliseconds and adds it to, or subtracts it from, plain numbers,
 * Dates, Calendars and DateTimes. Every public method delegates to a private apply overload, and
 * the remove variants pass the negated offset.
 */
package com.quadafen.android.player.model;

import com.quadafen.util.DateTime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This class specifies the offset of a clip stream.
 */
public class StreamOffset implements Serializable {
    private static final long serialVersionUID = 3291227497614716362L;

    /**
     * A zero shift. For units of milliseconds or coarser, the long methods return their input
     * unchanged.
     */
    public static final StreamOffset NO_OFFSET = new StreamOffset(0, TimeUnit.MILLISECONDS);

    private final long offset;

    public StreamOffset(long offset, TimeUnit units) {
        this.offset = units.toMillis(offset);
    }

    public long getOffsetValue(TimeUnit units) {
        return units.convert(this.offset, TimeUnit.MILLISECONDS);
    }

    public long applyOffset(long baseValue, TimeUnit units) {
        return apply(baseValue, units, offset);
    }

    public long removeOffset(long baseValue, TimeUnit units) {
        return apply(baseValue, units, -1 * offset);
    }

    public Date applyOffset(Date basePoint) {
        return apply(basePoint, offset);
    }

    public Date removeOffset(Date basePoint) {
        return apply(basePoint, -1 * offset);
    }

    public void applyOffset(Calendar basePoint) {
        apply(basePoint, offset);
    }

    public void removeOffset(Calendar basePoint) {
        apply(basePoint, -1 * offset);
    }

    public DateTime applyOffset(DateTime basePoint) {
        return apply(basePoint, offset);
    }

    public DateTime removeOffset(DateTime basePoint) {
        return apply(basePoint, -1 * offset);
    }

    private static Date apply(Date basePoint, long offset) {
        return new Date(apply(basePoint.getTime(), TimeUnit.MILLISECONDS, offset));
    }

    /**
     * Changes the given Calendar in place. The offset is narrowed to int, so shifts beyond about
     * 24.8 days of milliseconds wrap around.
     */
    private static void apply(Calendar basePoint, long offset) {
        basePoint.add(Calendar.MILLISECOND, (int) offset);
    }

    private static long apply(long baseValue, TimeUnit units, long offset) {
        // Works in milliseconds and then converts back, truncating toward zero. A base of 1
        // SECONDS with a 1500 ms offset gives 2500 ms, which is returned as 2.
        return units.convert(units.toMillis(baseValue) + offset, TimeUnit.MILLISECONDS);
    }

    private static DateTime apply(DateTime basePoint, long offset) {
        return DateTime.adjust(basePoint, offset);
    }

    public String toString(){
        return "StreamOffset(" + offset + "ms)";
    }
}
