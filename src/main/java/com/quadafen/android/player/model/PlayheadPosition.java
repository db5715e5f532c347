/*
 * Models a playback position in three interchangeable forms: an absolute millisecond offset into
 * the whole strip of clips, a clip index plus an offset, and a clip MGID plus an offset. Each form
 * converts to the others through a VMNContentItem, which supplies clip start positions, indices
 * and lookups, and converting to the form already held returns the same object. All offsets are
 * stored in milliseconds and converted on the way out. Shared zero instances and the ZERO constant
 * compare equal across the absolute and indexed forms.
 */
package com.quadafen.android.player.model;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A playhead position specifies an offset (in time units) into a playheads strip. Depending on the
 * type of offset, it may reference into a single clip or the strip of clips comprised by the
 * playhead. Three different types of offset are provided: absolute offset, indexed offset, and
 * named offset.
 * <p/>
 * An absolute offset is a position expressed as an offset from the beginning of the entire strip of
 * clips comprised by the playhead, accumulating the length of all clips of the strip before the
 * relevant clip.
 * <p/>
 * Indexed offsets specify both the index of a single clip in the strip of clips comprised by the
 * playhead as well as the offset into the specific clip identified by the index.
 * <p/>
 * Named offsets reference the MGID of the clip to which the offset refers, together with the
 * offset into that particular clip.
 */
public abstract class PlayheadPosition implements Serializable {
    private static final long serialVersionUID = -6463641814816066575L;

    /**
     * Shared zero instances returned by the factories. The equals methods of Absolute and Indexed
     * test for these by identity, so zero positions built through the factories compare equal to
     * ZERO.
     */
    private static final Absolute ABSOLUTE_ZERO = new Absolute(0);
    private static final Indexed INDEXED_ZERO = new Indexed(0, 0);

    /**
     * Converts the offset to milliseconds, so an offset of 3 SECONDS becomes Absolute[3000].
     * TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE on overflow.
     */
    public static Absolute absolutePosition(long offset, TimeUnit units) {
        return offset == 0 ? ABSOLUTE_ZERO : new Absolute(units.toMillis(offset));
    }

    public static Indexed indexedPosition(int index, long offset, TimeUnit units) {
        return (index == 0 && offset == 0) ? INDEXED_ZERO : new Indexed(index, units.toMillis(offset));
    }

    /**
     * Unlike the other factories this one always allocates, because even a zero offset depends on
     * which clip it names.
     */
    public static Named namedPosition(MGID mgid, long offset, TimeUnit units) {
        return new Named(mgid, units.toMillis(offset));
    }

    /**
     * Stands for position zero in every form. Its Named view is built on demand because it depends
     * on the first clip of the given content item.
     */
    public static final PlayheadPosition ZERO = new PlayheadPosition() {
        private static final long serialVersionUID = 0;

        @Override
        public Absolute asAbsolute(VMNContentItem context) {
            return ABSOLUTE_ZERO;
        }

        @Override
        public Indexed asIndexed(VMNContentItem context) {
            return INDEXED_ZERO;
        }

        @Override
        public Named asNamed(VMNContentItem context) {
            return new Named(context.getClips().get(0).getMgid(), 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            // Equal to any Absolute at 0 ms and to any Indexed at clip 0, offset 0, whatever their
            // identity. The constant hash of 0 matches both of their hash codes at zero.
            if (obj instanceof Absolute && ((Absolute) obj).position == 0) return true;
            if (obj instanceof Indexed && ((Indexed) obj).index == 0 && ((Indexed) obj).offset == 0) return true;

            return false;
        }

        public String toString(){
            return "PlayheadPosition.ZERO";
        }

        @Override
        public int hashCode() {
            return 0;
        }
    };

    @Override
    public String toString() {
        return super.toString();
    }

    public abstract Absolute asAbsolute(VMNContentItem context);

    public abstract Indexed asIndexed(VMNContentItem context);

    public abstract Named asNamed(VMNContentItem context);

    public static class Named extends PlayheadPosition {
        private static final long serialVersionUID = -6929352761106563299L;

        private final MGID mgid;
        private final long offset;

        private Named(MGID mgid, long offset) {
            this.mgid = mgid;
            this.offset = offset;
        }

        public MGID getMGID() {
            return mgid;
        }

        public long getOffset(TimeUnit units) {
            return units.convert(offset, TimeUnit.MILLISECONDS);
        }

        @Override
        public Named asNamed(VMNContentItem context) {
            return this;
        }

        @Override
        public Indexed asIndexed(VMNContentItem context) {
            // Looks up the clip by MGID and keeps the offset unchanged, since a named offset is
            // already relative to its clip.
            return new Indexed(context.getClipIndex(context.getClip(mgid)), offset);
        }

        @Override
        public Absolute asAbsolute(VMNContentItem context) {
            // Adds the clip's start to the offset. With clips of 10000 and 20000 ms, the second
            // clip at 3000 ms becomes Absolute[13000].
            return new Absolute(context.getClipStartPosition(context.getClip(mgid)).position + offset);
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            Named named = (Named) that;

            return offset == named.offset && mgid.equals(named.mgid);
        }

        @Override
        public int hashCode() {
            return 31 * mgid.hashCode() + (int) (offset ^ (offset >>> 32));
        }
    }

    public static class Indexed extends PlayheadPosition implements Comparable<Indexed> {
        private static final long serialVersionUID = -4111121435138689309L;

        private final int index;
        private final long offset;

        private Indexed(int index, long offset) {
            this.index = index;
            this.offset = offset;
        }

        public int getIndex() {
            return index;
        }

        public long getOffset(TimeUnit units) {
            return units.convert(offset, TimeUnit.MILLISECONDS);
        }

        @Override
        public Named asNamed(VMNContentItem context) {
            return new Named(context.getClip(index).getMgid(), offset);
        }

        @Override
        public Indexed asIndexed(VMNContentItem context) {
            return this;
        }

        @Override
        public Absolute asAbsolute(VMNContentItem context) {
            // Uses the same arithmetic as the named form but finds the clip start by index, so
            // Indexed[1, 3000] with the clips above also gives Absolute[13000].
            return context.getClipStartPosition(index).add(offset, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Indexed that) {
            // Orders by clip index first and by offset within the clip second, so Indexed[0,
            // 90000] sorts before Indexed[1, 0].
            return index < that.index ? -1 : (index > that.index ? 1 : (offset < that.offset ? -1 : (offset > that.offset ? 1 : 0)));
        }

        @Override
        public boolean equals(Object that) {
            if( this == that ) return true;
            // A zero indexed position also equals ZERO and the shared absolute zero. Comparisons
            // with any other Absolute fall through to the class check and return false.
            if (index == 0 && offset == 0 && (that == ZERO || that == ABSOLUTE_ZERO)) return true;
            if (that == null || getClass() != that.getClass()) return false;

            Indexed indexed = (Indexed) that;

            if (index != indexed.index) return false;
            if (offset != indexed.offset) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = index;
            result = 31 * result + (int) (offset ^ (offset >>> 32));
            return result;
        }

        @Override
        public String toString(){
            return "PlayheadPosition.Indexed[" + index + ", " + offset + "]";
        }
    }

    public static class Absolute extends PlayheadPosition implements Comparable<Absolute> {
        private static final long serialVersionUID = -3776058298339618284L;

        private final long position;

        private Absolute(long position) {
            this.position = position;
        }

        public long getPosition(TimeUnit units) {
            return units.convert(position, TimeUnit.MILLISECONDS);
        }

        @Override
        public Named asNamed(VMNContentItem item) {
            // Takes the clip whose start key is the greatest one not above this position, then
            // subtracts that start. With the clips above, Absolute[13000] finds the entry at 10000
            // and yields the second clip at 3000 ms.
            Map.Entry<Absolute, VMNClip> entry = item.clipsByPosition().floorEntry(this);

            return new Named(entry.getValue().getMgid(), position - entry.getKey().position);
        }

        @Override
        public Indexed asIndexed(VMNContentItem item) {
            // Uses the item's containment lookup rather than the position map, then subtracts the
            // clip start to get the offset within that clip.
            VMNClip clip = item.getClipContaining(this);

            return new Indexed(item.getClipIndex(clip), position - item.getClipStartPosition(clip).position);
        }

        @Override
        public Absolute asAbsolute(VMNContentItem item) {
            return this;
        }

        public Absolute add(long length, TimeUnit units) {
            return new Absolute(position + units.toMillis(length));
        }

        public long distance(Absolute that, TimeUnit units) {
            // The result is signed, measured from this position to the argument, and truncated
            // toward zero for coarser units: going from 0 to 1999 ms gives 1 second.
            return units.convert(that.position - position, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Absolute that) {
            return position < that.position ? -1 : (position > that.position ? 1 : 0);
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            // Mirrors the zero rule in Indexed. An Absolute at 0 equals ZERO and ABSOLUTE_ZERO but
            // not an Indexed zero, because the class check follows.
            if (position == 0 && (that == ZERO || that == ABSOLUTE_ZERO)) return true;
            if (that == null || getClass() != that.getClass()) return false;

            Absolute absolute = (Absolute) that;

            if (position != absolute.position) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return (int) (position ^ (position >>> 32));
        }

        @Override
        public String toString(){
            return "Absolute[" + position + "]";
        }
    }
}
