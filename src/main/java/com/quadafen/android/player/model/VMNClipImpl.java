/*
 * A clip whose fields are all final, put together through the nested Builder: callers set values
 * with chained setters or the Builder's public fields, then build() hands the builder to the
 * private constructor, which copies what it holds. Collections are copied into new EnumMap and
 * HashSet instances, and getters return unmodifiable views, so later builder changes and callers
 * cannot alter a built clip's captions, overlays or beacons. Nullable values are wrapped in
 * Optional when read, while isLive, isDVR, reportable and streamOffset are given fallbacks in the
 * constructor. Equality and hashing rest on the rendition and mgid alone.
 */
package com.quadafen.android.player.model;

import com.quadafen.android.player.util.URIPattern;
import com.quadafen.functional.Optional;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class VMNClipImpl implements VMNClip {

    private static final long serialVersionUID = 8346449167415959923L;

    private final MGID mgid;
    /**
     * An EnumMap, so iteration over captions follows the declaration order of CaptionType, not
     * insertion order.
     */
    private final Map<CaptionType, URI> captions;
    private final VMNRendition rendition;


    private final String title;
    private final String shortDescription;
    private final String longDescription;
    private final boolean isLive;
    private final boolean isDVR;
    /**
     * Read as milliseconds by getLivestreamExpiry; null means no expiry was supplied.
     */
    private final Long liveStreamExpiry;
    private final URIPattern stillImageURL;
    private final StreamOffset streamOffset;
    private final String displaySEO;
    private final URIPattern mediaPlayerURL;
    private final String franchise;
    private final String eventType;
    private final Set<VMNClipOverlay> overlays;
    private final Set<VMNBeacon> beacons;
    private final String artist;
    private final String contentType;
    private final String rating;
    private final String ownerOrg;
    private final boolean reportable;
    private final URIPattern mediaContentURL;
    private final URIPattern playlistUri;
    private final URIPattern videoLinkURL;

    /**
     * Only reachable through Builder.build(), so every instance starts from a builder whose mgid
     * went through Utils.requireArgument.
     */
    private VMNClipImpl(Builder builder) {

        mgid = builder.mgid;
        // Copying the builder's map and sets here keeps clips independent: adding a caption to the
        // builder after build() does not show up in clips already built.
        captions = new EnumMap<>(builder.captions);
        // Of all the fields, only rendition is checked here; toString, equals, hashCode and
        // getDuration all dereference it without a null test.
        rendition = Utils.requireArgument("rendition", builder.rendition);

        title = builder.title;
        shortDescription = builder.shortDescription;
        // Optional.or gets the long description first and the short one second, and orElse(null)
        // keeps the field null when that yields nothing.
        longDescription = Optional.or(builder.longDescription, builder.shortDescription).orElse(null);
        // Builder Booleans are nullable to mean "not set"; false is the fallback for isLive and
        // isDVR, while reportable below gets true.
        isLive = Utils.withDefault(builder.isLive, false);
        isDVR = Utils.withDefault(builder.isDVR, false);
        liveStreamExpiry = builder.liveStreamExpiry;
        stillImageURL = builder.stillImageURL;
        // StreamOffset.NO_OFFSET is the fallback when the builder has no offset.
        streamOffset = Utils.withDefault(builder.streamOffset, StreamOffset.NO_OFFSET);
        displaySEO = builder.displaySEO;
        mediaPlayerURL = builder.mediaPlayerURL;
        franchise = builder.franchise;
        eventType = builder.eventType;
        overlays = new HashSet<>(builder.overlays);
        beacons = new HashSet<>(builder.beacons);
        this.artist = builder.artist;
        this.contentType = builder.contentType;
        this.rating = builder.rating;
        this.ownerOrg = builder.ownerOrg;
        this.reportable = Utils.withDefault(builder.reportable, true);
        this.mediaContentURL = builder.mediaContentURL;
        this.playlistUri = builder.playlistUri;
        this.videoLinkURL = builder.videoLinkURL;
    }

    @Override
    public VMNRendition getRendition() {
        return rendition;
    }

    @Override
    public MGID getMgid() {
        return mgid;
    }

    @Override
    public boolean isLive() {
        return isLive;
    }

    @Override
    public boolean isDVR() {
        return isDVR;
    }

    @Override
    public Optional<Long> getLivestreamExpiry(TimeUnit timeUnit) {
        // Stored milliseconds are converted on demand, truncating toward zero: an expiry of 90500
        // ms read in SECONDS gives 90.
        return (liveStreamExpiry == null) ? Optional.<Long>empty() : Optional.of(timeUnit.convert(liveStreamExpiry, TimeUnit.MILLISECONDS));
    }

    @Override
    public Map<CaptionType, URI> getCaptions() {
        // Read-only view over the clip's own copy; attempts to modify it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(captions);
    }

    @Override
    public StreamOffset getStreamOffset() {
        return streamOffset;
    }

    @Override
    public Set<VMNClipOverlay> getOverlays() {
        return Collections.unmodifiableSet(overlays);
    }

    @Override
    public Set<VMNBeacon> getBeacons() {
        return Collections.unmodifiableSet(beacons);
    }

    @Override
    public Optional<Long> getDuration(TimeUnit timeUnit) {
        // The clip keeps no duration of its own; it comes entirely from the rendition.
        return rendition.getDuration(timeUnit);
    }

    @Override
    public Optional<String> getTitle() {
        // This and the other String and URIPattern getters wrap nullable fields at read time, so
        // an unset value comes back as an empty Optional.
        return Optional.ofNullable(title);
    }

    @Override
    public Optional<String> getArtist() {
        return Optional.ofNullable(artist);
    }

    @Override
    public Optional<String> getDisplaySEO() {
        return Optional.ofNullable(displaySEO);
    }

    @Override
    public Optional<String> getFranchise() {
        return Optional.ofNullable(franchise);
    }

    @Override
    public Optional<String> getEventType() {
        return Optional.ofNullable(eventType);
    }

    @Override
    public Optional<String> getShortDescription() {
        return Optional.ofNullable(shortDescription);
    }

    @Override
    public Optional<String> getLongDescription() {
        return Optional.ofNullable(longDescription);
    }

    @Override
    public Optional<String> getContentType() {
        return Optional.ofNullable(contentType);
    }

    @Override
    public Optional<String> getRating() {
        return Optional.ofNullable(rating);
    }

    @Override
    public Optional<String> getOwnerOrg() {
        return Optional.ofNullable(ownerOrg);
    }

    @Override
    public boolean isReportable() {
        return reportable;
    }

    @Override
    public Optional<URIPattern> getStillImageURL() {
        return Optional.ofNullable(stillImageURL);
    }

    @Override
    public Optional<URIPattern> getMediaPlayerURL() {
        return Optional.ofNullable(mediaPlayerURL);
    }

    @Override
    public Optional<URIPattern> getMediaContentURL() {
        return Optional.ofNullable(mediaContentURL);
    }

    @Override
    public Optional<URIPattern> getVideoLinkURL() {
        return Optional.ofNullable(videoLinkURL);
    }

    @Override
    public Optional<URIPattern> getPlaylistUri() {
        return Optional.ofNullable(playlistUri);
    }

    @Override
    public String toString() {
        // Produces e.g. "VMNClipImpl(<mgid> 30000ms)" when the rendition reports 30000 ms;
        // otherwise the text "No duration" is put in that slot.
        return String.format("VMNClipImpl(%s %sms)", mgid,
                (rendition.getDuration(TimeUnit.MILLISECONDS).isPresent() ? rendition.getDuration(TimeUnit.MILLISECONDS).get() : "No duration"));
    }

    @Override
    public boolean equals(Object o) {
        // Two clips with the same rendition and mgid are equal even if titles, captions, overlays
        // or other metadata differ.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VMNClipImpl vmnClip = (VMNClipImpl) o;

        if (!rendition.equals(vmnClip.rendition)) return false;
        return mgid.equals(vmnClip.mgid);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, keeping equal clips on equal hashes.
        int result = rendition.hashCode();
        result = 31 * result + mgid.hashCode();
        return result;
    }

    /**
     * Not tied to one clip: build() can be called repeatedly, and each call copies the builder's
     * current state into a new clip.
     */
    public static class Builder {

        /**
         * Public, so callers can also put entries directly, skipping the null handling in
         * addCaption.
         */
        public final Map<CaptionType, URI> captions = new EnumMap<>(CaptionType.class);
        private final Set<VMNClipOverlay> overlays = new HashSet<>(0);
        private final Set<VMNBeacon> beacons = new HashSet<>(0);
        /**
         * The one value required up front; everything else may be set in any order before build().
         */
        public final MGID mgid;
        public VMNRendition rendition;
        public String modelDocument;
        public String title;
        public Boolean isLive;
        public Boolean isDVR;
        public Long liveStreamExpiry;
        public URIPattern stillImageURL;
        public StreamOffset streamOffset;
        public String displaySEO;
        public URIPattern mediaPlayerURL;
        public String franchise;
        public String eventType;
        public String shortDescription;
        public String longDescription;
        public URIPattern videoLinkURL;
        public String artist;
        public String contentType;
        public String rating;
        public String ownerOrg;
        public Boolean reportable;
        public URIPattern mediaContentURL;
        public URIPattern playlistUri;


        /**
         * The mgid is passed through Utils.requireArgument here, at builder creation, rather than
         * in the clip constructor.
         */
        public Builder(MGID mgid) {

            this.mgid = Utils.requireArgument("mgid", mgid);
        }

        public Builder rendition(VMNRendition rendition) {

            this.rendition = rendition;

            return this;
        }

        public Builder modelDocument(String modelDocument) {

            this.modelDocument = modelDocument;

            return this;
        }

        public Builder title(String title) {

            this.title = title;

            return this;
        }

        public Builder isLive(Boolean isLive) {

            this.isLive = isLive;

            return this;
        }

        public Builder isDVR(Boolean isDVR) {

            this.isDVR = isDVR;

            return this;
        }

        public Builder liveStreamExpiry(Long liveStreamExpiry) {

            this.liveStreamExpiry = liveStreamExpiry;

            return this;
        }


        public Builder stillImageURL(URIPattern stillImageURL) {

            this.stillImageURL = stillImageURL;

            return this;
        }

        public Builder streamOffset(StreamOffset streamOffset) {

            this.streamOffset = streamOffset;

            return this;
        }

        public Builder displaySEO(String displaySEO) {

            this.displaySEO = displaySEO;

            return this;
        }

        public Builder franchise(String franchise) {

            this.franchise = franchise;

            return this;
        }

        public Builder eventType(String eventType) {

            this.eventType = eventType;

            return this;
        }

        public Builder artist(String artist) {

            this.artist = artist;

            return this;
        }

        public Builder contentType(String contentType) {

            this.contentType = contentType;

            return this;
        }

        public Builder rating(String rating) {

            this.rating = rating;

            return this;
        }

        public Builder ownerOrg(String ownerOrg) {

            this.ownerOrg = ownerOrg;

            return this;
        }

        public Builder reportable(Boolean reportable) {

            this.reportable = reportable;

            return this;
        }

        public Builder shortDescription(String shortDescription) {

            this.shortDescription = shortDescription;

            return this;
        }

        public Builder longDescription(String longDescription) {

            this.longDescription = longDescription;

            return this;
        }

        public Builder videoLinkURL(URIPattern videoLinkURL) {

            this.videoLinkURL = videoLinkURL;

            return this;
        }

        public Builder mediaPlayerURL(URIPattern mediaPlayerURL) {

            this.mediaPlayerURL = mediaPlayerURL;

            return this;
        }

        public Builder mediaContentURL(URIPattern mediaContentURL) {

            this.mediaContentURL = mediaContentURL;

            return this;
        }

        public Builder playlistUri(URIPattern playlistUri) {

            this.playlistUri = playlistUri;

            return this;
        }

        /**
         * Null overlays are ignored; duplicates collapse into one entry according to
         * VMNClipOverlay.equals.
         */
        public Builder addOverlay(VMNClipOverlay overlay) {

            if (overlay != null) {

                this.overlays.add(overlay);
            }

            return this;
        }

        public Builder addBeacon(VMNBeacon beacon) {

            if (beacon != null) {

                this.beacons.add(beacon);
            }

            return this;
        }

        /**
         * Null type does nothing; a null path removes any caption already set for that type, and a
         * non-null path replaces it, so addCaption(t, a) then addCaption(t, null) leaves no entry
         * for t.
         */
        public Builder addCaption(CaptionType type, URI path) {

            if (type != null) {

                if (path == null) {

                    this.captions.remove(type);

                } else {

                    this.captions.put(type, path);
                }
            }
            return this;
        }

        /**
         * The constructor reads every builder field, so all setters must be called before this.
         */
        public VMNClipImpl build() {

            return new VMNClipImpl(this);
        }
    }
}
