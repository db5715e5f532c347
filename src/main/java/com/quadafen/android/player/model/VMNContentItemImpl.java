/*
 * Holds an immutable content item made from a builder: a non-empty list of clips laid end to end
 * on one millisecond timeline, plus metadata. The constructor checks its input and classifies the
 * item from its first clip and its clip count. It then calls populateIndices to build three lookup
 * maps and the total duration. Lookups by MGID, by index and by position all read those maps, and
 * getClipContaining combines a floor lookup with getClipEndPosition. The maps are transient and
 * rebuilt by readObject, and equality rests only on instanceId.
 */
package com.quadafen.android.player.model;

import com.quadafen.functional.Function;
import com.quadafen.functional.Optional;
import com.quadafen.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class VMNContentItemImpl implements VMNContentItem {
    private static final long serialVersionUID = 6804006234946030859L;

    // (re)populated by populateIndices():
    private transient Map<MGID, VMNClip> clipsByMgid = new HashMap<>(1);
    /**
     * Keyed by each clip's start position so floorEntry can find the clip that holds a position; a
     * zero-length clip shares its start key with the next clip and is replaced by it.
     */
    private transient NavigableMap<PlayheadPosition.Absolute, VMNClip> clipsByPosition = new TreeMap<>();
    /**
     * Reverse of clipsByPosition, giving a clip's start without scanning the list.
     */
    private transient Map<VMNClip, PlayheadPosition.Absolute> clipPositions = new HashMap<>(1);

    private final MGID mgid;
    private final String appName;
    private final boolean coppaCompliant;
    private final String playerConfig;
    private final UUID instanceId;
    private final boolean authRequired;

    private final String title;
    private final String description;
    private final URI link;
    private final String type;
    private final URI thumbnailUrl;

    private final List<VMNClip> clips;
    private final Type contentType;
    /**
     * Sum of all clip durations in milliseconds, or null when any clip's duration is unknown.
     */
    private final Long totalDuration;
    /**
     * Wall-clock millis at construction; since it is serialized, getAge keeps counting from the
     * original build after a round trip.
     */
    private final long creationTime;

    /**
     * The maps are refilled from the deserialized clip list in the same order the constructor
     * used. The duration populateIndices returns is dropped here because totalDuration was itself
     * serialized.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // transient fields are not initialized during deserialization
        clipsByMgid = new HashMap<>(1);
        clipsByPosition = new TreeMap<>();
        clipPositions = new HashMap<>(1);
        populateIndices();
    }

    private VMNContentItemImpl(final Builder builder) {
        this.mgid = Utils.requireArgument("mgid", builder.mgid);
        this.appName = Utils.requireArgument("appName", builder.appName);
        this.coppaCompliant = Utils.requireArgument("coppaCompliant", builder.coppaCompliant);
        this.playerConfig = Utils.withDefault(builder.playerConfig, "{}");
        // Each build without an explicit instance id gets a fresh random one, so two items built
        // from identical values are unequal under equals.
        this.instanceId = Utils.withDefault(builder.instanceId, UUID.randomUUID());
        this.authRequired = Utils.withDefault(builder.authRequired, false);
        this.title = builder.title;
        this.description = builder.description;
        this.link = builder.link;
        this.type = builder.type;
        this.thumbnailUrl = builder.thumbnailUrl;

        // The copy keeps later changes to the builder's list out of this item, and the emptiness
        // check runs on the copy.
        this.clips = new ArrayList<>(builder.clips);
        if (clips.isEmpty()) {
            throw new IllegalArgumentException("Content item must contain at least one clip");
        }

        // Only the first clip's live and DVR flags are checked, and fullEpisode matters only for
        // on-demand items with several clips. Example: three on-demand clips with fullEpisode
        // unset give PLAYLIST, while one on-demand clip gives SINGLE_CLIP whatever the flag says.
        if (this.clips.get(0).isLive() && this.clips.get(0).isDVR()) {
            contentType = Type.DVR;
        } else if (this.clips.get(0).isLive() && !this.clips.get(0).isDVR()) {
            contentType = Type.LIVESTREAM;
        } else if (this.clips.size() > 1) {
            if (builder.fullEpisode != null && builder.fullEpisode) {
                contentType = Type.FULL_EPISODE;
            } else {
                contentType = Type.PLAYLIST;
            }
        } else {
            contentType = Type.SINGLE_CLIP;
        }

        // Must run after clips is assigned, since it walks that list to fill the maps.
        this.totalDuration = populateIndices();

        this.creationTime = System.currentTimeMillis();
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private Long populateIndices() {
        long absPosMillis = 0;
        boolean durationKnown = true;
        PlayheadPosition.Absolute clipStartPosition;

        for (final VMNClip cl : clips) {
            clipStartPosition = PlayheadPosition.absolutePosition(absPosMillis, TimeUnit.MILLISECONDS);
            clipsByMgid.put(cl.getMgid(), cl);
            clipsByPosition.put(clipStartPosition, cl);
            clipPositions.put(cl, clipStartPosition);

            final Optional<Long> clipDuration = cl.getDuration(TimeUnit.MILLISECONDS);
            if (clipDuration.isPresent()) {
                absPosMillis += clipDuration.get();
            } else {
                absPosMillis = -1;
                durationKnown = false;
            }
        }

        return durationKnown ? absPosMillis : null;
    }

    @Override
    public MGID getMgid() {
        return mgid;
    }

    @Override
    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public Type getContentType() {
        return contentType;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getPlayerConfig() {
        return playerConfig;
    }

    @Override
    public VMNClip getClip(int i) {
        return clips.get(i);
    }

    @Override
    public VMNClip getClip(MGID clipMgid) {
        // An unknown MGID raises IndexOutOfBoundsException rather than returning null.
        VMNClip clip = clipsByMgid.get(clipMgid);
        if (clip == null) {
            throw new IndexOutOfBoundsException(clipMgid.toString());
        }

        return clip;
    }

    @Override
    public VMNClip getClipContaining(PlayheadPosition position) {
        // The position is converted to absolute form relative to this item, then floorEntry picks
        // the clip with the greatest start at or before it.
        final PlayheadPosition.Absolute absPosition = position.asAbsolute(this);

        final Map.Entry<PlayheadPosition.Absolute, VMNClip> entry = clipsByPosition.floorEntry(absPosition);

        // A position before the first clip's start has no floor entry.
        if (entry == null) {
            throw new IndexOutOfBoundsException(position.toString());
        }

        // A clip with unknown duration is treated as open-ended and accepts any later position.
        final Optional<PlayheadPosition.Absolute> endPosition = getClipEndPosition(entry.getValue());
        if (!endPosition.isPresent()) {
            return entry.getValue();
        }

        // Ends are inclusive: with clips of 1000 and 2000 ms, position 2999 returns the second
        // clip and 3000 throws.
        if (absPosition.compareTo(endPosition.get()) > 0) {
            throw new IndexOutOfBoundsException(position.toString());
        }

        return entry.getValue();
    }

    @Override
    public PlayheadPosition.Absolute getClipStartPosition(VMNClip clip) {
        // The lookup uses the clip's equals and hashCode; a clip not in this item fails with
        // IllegalArgumentException.
        final PlayheadPosition.Absolute pos = clipPositions.get(clip);

        if (pos == null) {
            throw new IllegalArgumentException(String.format("Clip %s not found in content item %s", clip.getMgid(), getMgid()));
        }

        return pos;
    }

    @Override
    public PlayheadPosition.Absolute getClipStartPosition(int clipIndex) {
        return getClipStartPosition(clips.get(clipIndex));
    }

    @Override
    public Optional<PlayheadPosition.Absolute> getClipEndPosition(final VMNClip clip) {
        // The end is start plus duration minus 1 ms, so a 1000 ms clip starting at 1000 ends at
        // 1999. The result is empty when the duration is unknown, and the call throws through
        // getClipStartPosition if the clip is not in this item.
        return clip.getDuration(TimeUnit.MILLISECONDS)
                .transform(new Function<Long, PlayheadPosition.Absolute>() {
                    @Override
                    public PlayheadPosition.Absolute apply(Long durationValue) {
                        return getClipStartPosition(clip).add(durationValue - 1, TimeUnit.MILLISECONDS);
                    }
                });
    }

    @Override
    public Optional<PlayheadPosition.Absolute> getClipEndPosition(int clipIndex) {
        return getClipEndPosition(clips.get(clipIndex));
    }

    @Override
    public List<VMNClip> getClips() {
        // A read-only view backed by the internal list.
        return Collections.unmodifiableList(clips);
    }

    @Override
    public NavigableMap<PlayheadPosition.Absolute, VMNClip> clipsByPosition() {
        return Utils.unmodifiableNavigableMap(clipsByPosition);
    }

    @Override
    public int getClipIndex(VMNClip clip) {
        // indexOf compares with equals and returns the first match.
        int index = clips.indexOf(clip);
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Clip %s not found in content item %s", clip.getMgid(), getMgid()));
        }
        return index;
    }

    @Override
    public Optional<Long> getDuration(TimeUnit targetUnit) {
        return (totalDuration == null) ? Optional.<Long>empty() :
                Optional.of(targetUnit.convert(totalDuration, TimeUnit.MILLISECONDS));
    }

    @Override
    public Optional<PlayheadPosition> getEndPosition() {
        // The last addressable millisecond, total minus 1, which matches the inclusive clip ends:
        // a 3000 ms item ends at 2999.
        return (totalDuration == null) ? Optional.<PlayheadPosition>empty() :
                Optional.<PlayheadPosition>of(PlayheadPosition.absolutePosition(totalDuration - 1, TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean isAuthRequired() {
        return authRequired;
    }

    @Override
    public boolean isLive() {
        // Both flags come from the first clip, as in the constructor's classification.
        return clips.get(0).isLive();
    }

    @Override
    public boolean isDVR() {
        return clips.get(0).isDVR();
    }

    @Override
    public boolean isCOPPACompliant() {
        return coppaCompliant;
    }

    @Override
    public long getAge(TimeUnit targetUnit) {
        return targetUnit.convert(System.currentTimeMillis() - creationTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public Optional<String> getTitle() {
        return Optional.ofNullable(this.title);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }

    @Override
    public Optional<URI> getLink() {
        return Optional.ofNullable(this.link);
    }

    @Override
    public Optional<String> getType() {
        return Optional.ofNullable(this.type);
    }

    @Override
    public Optional<URI> getThumbnailUrl() {
        return Optional.ofNullable(this.thumbnailUrl);
    }

    @Override
    public String toString() {
        return String.format("VMNContentItemImpl(%s, %s, %s)", contentType, mgid, instanceId.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final VMNContentItemImpl that = (VMNContentItemImpl) o;
        return instanceId.equals(that.instanceId);
    }

    @Override
    public int hashCode() {
        return instanceId.hashCode();
    }

    /**
     * Adds only build; the fields it fills are declared in VMNContentItem.Builder.
     */
    public static class Builder extends VMNContentItem.Builder {
        public Builder(final MGID mgid, final String appName, final String playerConfig, final boolean coppaCompliant) {
            super(mgid, appName, playerConfig, coppaCompliant);
        }

        @Override
        public final VMNContentItemImpl build() throws RuntimeException {
            return new VMNContentItemImpl(this);
        }
    }
}
