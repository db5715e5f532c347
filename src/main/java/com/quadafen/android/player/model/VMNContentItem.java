/*
 * Declares the contract for a playable content item built from an ordered list of clips, with
 * lookups that map a clip, an index or a playhead position to a clip and its start and end
 * positions. The Type enum labels content kinds with live, DVR and segmented flags. The abstract
 * Builder collects the required identity values in its constructor and optional metadata through
 * chained setters, leaving build() to a subclass.
 */
package com.quadafen.android.player.model;

import com.quadafen.functional.Optional;
import com.quadafen.util.PlayerException;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public interface VMNContentItem extends Serializable {

    boolean isLive();

    boolean isDVR();

    boolean isCOPPACompliant();

    MGID getMgid();

    UUID getInstanceId();

    String getAppName();

    String getPlayerConfig();

    Optional<URI> getThumbnailUrl();

    List<VMNClip> getClips();

    Type getContentType();

    Optional<PlayheadPosition> getEndPosition();

    Optional<String> getDescription();

    boolean isAuthRequired();

    Optional<String> getTitle();

    Optional<URI> getLink();

    Optional<String> getType();

    /**
     * The clip lookups declare IndexOutOfBoundsException for a clip, index or position outside the
     * item.
     */
    VMNClip getClip(MGID mgid) throws IndexOutOfBoundsException;

    VMNClip getClip(int clipIndex) throws IndexOutOfBoundsException;

    VMNClip getClipContaining(PlayheadPosition rootPlayheadPosition) throws IndexOutOfBoundsException;

    int getClipIndex(VMNClip clip);

    PlayheadPosition.Absolute getClipStartPosition(VMNClip clip);

    PlayheadPosition.Absolute getClipStartPosition(int clipIndex);

    Optional<PlayheadPosition.Absolute> getClipEndPosition(VMNClip clip);

    Optional<PlayheadPosition.Absolute> getClipEndPosition(int clipIndex);

    NavigableMap<PlayheadPosition.Absolute, VMNClip> clipsByPosition();

    Optional<Long> getDuration(TimeUnit timeUnit);

    long getAge(TimeUnit timeUnit);

    /**
     * Among the constants, only LIVESTREAM and DVR set live, only DVR sets dvr, and only
     * FULL_EPISODE sets segmented.
     */
    enum Type {
        SINGLE_CLIP("Single clip", false, false, false),
        FULL_EPISODE("Full episode", false, false, true),
        PLAYLIST("Playlist", false, false, false),
        LIVESTREAM("Livestream", true, false, false),
        DVR("Livestream w/ DVR", true, true, false),
        ;
        public final String label;
        public final boolean live;
        public final boolean dvr;
        public final boolean segmented;

        Type(String label, boolean live, boolean dvr, boolean segmented) {
            this.label = label;
            this.live = live;
            this.dvr = dvr;
            this.segmented = segmented;
        }

        /**
         * Joins the constant name and label, e.g. DVR prints as "DVR/Livestream w/ DVR".
         */
        @Override
        public String toString() {
            return name() + "/" + label;
        }
    }

    /**
     * Boolean fields are boxed, so null can stand for "not set"; how unset values are resolved is
     * left to the subclass's build().
     */
    abstract class Builder {
        public final MGID mgid;
        public final String appName;
        public final String playerConfig;
        public final boolean coppaCompliant;
        public List<? extends VMNClip> clips;
        public Boolean authRequired;
        public String title;
        public URI link;
        public String description;
        public String type;
        public Boolean fullEpisode;
        public URI thumbnailUrl;
        public UUID instanceId;

        /**
         * The four values passed here are final and cannot be changed by later setter calls.
         */
        protected Builder(MGID mgid, String appName, String playerConfig, boolean coppaCompliant) {
            this.mgid = mgid;
            this.appName = appName;
            this.playerConfig = playerConfig;
            this.coppaCompliant = coppaCompliant;
        }

        public Builder description(String description) {
            this.description = description;

            return this;
        }

        public Builder authRequired(Boolean authRequired) {
            this.authRequired = authRequired;

            return this;
        }

        public Builder fullEpisode(Boolean fullEpisode) {
            this.fullEpisode = fullEpisode;

            return this;
        }

        public Builder title(String title) {
            this.title = title;

            return this;
        }

        public Builder link(URI link) {
            this.link = link;

            return this;
        }

        public Builder type(String type) {
            this.type = type;

            return this;
        }

        public Builder thumbnailUrl(URI url) {
            thumbnailUrl = url;

            return this;
        }

        /**
         * Copies the list, so later changes to the caller's list do not reach the builder.
         */
        public Builder clips(List<? extends VMNClip> clipList) {
            clips = new ArrayList<>(clipList);

            return this;
        }

        /**
         * Arrays.asList wraps the array without copying: the list has a fixed size, and writes to
         * the passed array remain visible through it.
         */
        public Builder clips(VMNClip... clipList) {
            clips = Arrays.asList(clipList);

            return this;
        }

        public Builder instanceId(UUID instanceId) {
            this.instanceId = instanceId;

            return this;
        }

        /**
         * Returns the concrete VMNContentItemImpl and may fail with PlayerException.
         */
        public abstract VMNContentItemImpl build() throws PlayerException;
    }

}
