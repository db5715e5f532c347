/*
 * Declares the read-only view of one playable clip: its MGID, descriptive metadata, media URIs,
 * timing, stream offset, rendition, beacons, overlays and caption locations. Optional results mark
 * metadata a clip may lack, while the MGID, stream offset, rendition and collections are returned
 * without Optional.
 */
package com.quadafen.android.player.model;

import com.quadafen.android.player.util.URIPattern;
import com.quadafen.functional.Optional;
import com.quadafen.util.ErrorCode;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface VMNClip extends Serializable {

    /**
     * Caption formats, each carrying the MIME type of its documents. getCaptions keys caption URIs
     * by these values.
     */
    enum CaptionType {
        TTML("application/ttml+xml"),
        WEBVTT("text/vtt");

        public final String mime;

        CaptionType(String mime) {
            this.mime = mime;
        }
    }

    /**
     * Interface fields are implicitly public static final, so this is one shared code for failures
     * to read a caption URI.
     */
    static ErrorCode CAPTION_URI_NOT_FOUND =
            new ErrorCode("CAPTION_URI_NOT_FOUND", "Exception getting caption URI from json");

    boolean isDVR();

    boolean isLive();

    MGID getMgid();

    Optional<String> getTitle();

    Optional<String> getOwnerOrg();

    Optional<String> getFranchise();

    Optional<String> getContentType();

    Optional<String> getEventType();

    Optional<String> getRating();

    Optional<String> getShortDescription();

    Optional<String> getLongDescription();

    Optional<String> getArtist();

    Optional<String> getDisplaySEO();

    Optional<URIPattern> getStillImageURL();

    Optional<URIPattern> getVideoLinkURL();

    Optional<URIPattern> getMediaContentURL();

    Optional<URIPattern> getMediaPlayerURL();

    Optional<URIPattern> getPlaylistUri();

    Optional<Long> getDuration(TimeUnit unit);

    Optional<Long> getLivestreamExpiry(TimeUnit unit);

    StreamOffset getStreamOffset();

    VMNRendition getRendition();

    boolean isReportable();

    Set<VMNBeacon> getBeacons();

    Set<VMNClipOverlay> getOverlays();

    Map<CaptionType, URI> getCaptions();
}
