/*
 * Pairs a start and an end playhead position with the kind of change that produced them. The ends
 * may be in any of the three offset forms, so containment and length first resolve both ends, and
 * any queried position, to absolute milliseconds against the same content item. Equality and
 * hashing cover start, end and type together.
 */
package com.quadafen.android.player.model;

import com.quadafen.util.Utils;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Represents the state transition between two PlayheadPositions with respect to a single playhead
 * (clip). Containment and length are computed on absolute offsets; since the boundaries may not lie
 * on clip transitions, the interval may be ambiguous as to which clip or clips are contained within
 * the specified transition boundaries.
 */
public class PlayheadInterval implements Serializable {
    private static final long serialVersionUID = -6936875589554313143L;

    public static PlayheadInterval interval(PlayheadPosition from, PlayheadPosition to, PlayheadChangeType type) {
        return new PlayheadInterval(from, to, type);
    }

    private final PlayheadPosition from;
    private final PlayheadPosition to;
    private final PlayheadChangeType type;

    public PlayheadInterval(PlayheadPosition from, PlayheadPosition to, PlayheadChangeType type) {
        this.from = Utils.requireArgument("from", from);
        this.to = Utils.requireArgument("to", to);
        this.type = Utils.requireArgument("type", type);
    }

    public PlayheadPosition getFrom() {
        return from;
    }

    public PlayheadPosition getTo() {
        return to;
    }

    public boolean contains(VMNContentItem content, PlayheadPosition position) {
        long checkPosition = position.asAbsolute(content).getPosition(TimeUnit.MILLISECONDS);
        long fromPosition = from.asAbsolute(content).getPosition(TimeUnit.MILLISECONDS);
        long toPosition = to.asAbsolute(content).getPosition(TimeUnit.MILLISECONDS);
        // The ends are ordered first, so an interval whose end precedes its start, as after a
        // backward seek, still tests correctly.
        long intervalFrom = Math.min(fromPosition, toPosition);
        long intervalTo = Math.max(fromPosition, toPosition);

        // The range is half-open. For ends of 5000 and 2000 ms, 2000 is contained and 5000 is not,
        // and an interval with equal ends contains nothing.
        return checkPosition >= intervalFrom && checkPosition < intervalTo;
    }

    public long getLength(VMNContentItem content, TimeUnit units) {
        // Returns the signed distance from start to end, so going from 5000 ms to 2000 ms gives
        // -3000 ms rather than a positive length.
        return from.asAbsolute(content).distance(to.asAbsolute(content), units);
    }

    public PlayheadChangeType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "PlayheadInterval<" + type + ": " + from + ".." + to + ">";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        PlayheadInterval other = (PlayheadInterval) that;

        if (!from.equals(other.from)) return false;
        if (!to.equals(other.to)) return false;
        if (type != other.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = from.hashCode();
        result = 31 * result + to.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
