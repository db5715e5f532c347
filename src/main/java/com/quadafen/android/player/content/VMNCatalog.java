/*
 * Builds a playable content item for a session by chaining remote lookups: the player
 * configuration for the content id, then a media RSS feed found through that configuration, then
 * one media-generation request per clip. getContentItem drives this sequence and records
 * instrumentation milestones around each fetch. It then resolves all clips in parallel on the
 * shared executor under a single time limit. The parsed configuration is wrapped in an anonymous
 * Configuration, which supplies service locations and copies override values onto the item and
 * clip builders before any clip is built. Any failure surfaces as a critical PlayerException.
 */
package com.quadafen.android.player.content;

import android.support.annotation.NonNull;

import com.quadafen.android.auth.AuthBridge;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentItemImpl;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.android.player.util.JSONUtil;
import com.quadafen.android.player.util.URIPattern;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.player.content.PlayerConfigService;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.Generics;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Strings;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class VMNCatalog {
    /**
     * These milestones bracket the player-configuration fetch, and the property key carries that
     * configuration's URL for the instrumentation session.
     */
    public final static InstrumentationSession.MilestoneType PlayerConfigRequestedMilestone = new InstrumentationSession.MilestoneType("PlayerConfigRequestedMilestone");
    public final static InstrumentationSession.MilestoneType PlayerConfigReceivedMilestone = new InstrumentationSession.MilestoneType("PlayerConfigReceivedMilestone");
    public final static InstrumentationSession.PropertyKey PlayerConfigUrlKey = new InstrumentationSession.PropertyKey("PlayerConfigUrlKey");

    /**
     * Limit, in seconds, handed to spreadAndCollect when the clips of one item are resolved
     * together.
     */
    private static final int ALL_CLIPS_TIMEOUT_SECS = 15;

    private final AuthBridge authBridge;
    private final PlayerConfigService playerConfigService;
    private final MediaRssService mediaRssService;
    private final MediaGenService mediaGenService;
    private final SignallingExecutor executor;

    public VMNCatalog(AuthBridge authBridge,
                      PlayerConfigService playerConfigService,
                      MediaRssService mediaRssService,
                      MediaGenService mediaGenService,
                      SignallingExecutor executor) {
        this.authBridge = Utils.requireArgument("authBridge", authBridge);
        this.playerConfigService = Utils.requireArgument("playerConfigService", playerConfigService);
        this.mediaRssService = Utils.requireArgument("mediaRssService", mediaRssService);
        this.mediaGenService = Utils.requireArgument("mediaGenService", mediaGenService);
        this.executor = Utils.requireArgument("executor", executor);
    }

    /**
     * Passes InstrumentationSession.NULL so callers that track no milestones still take exactly
     * the same fetch path.
     */
    public VMNContentItem getContentItem(VMNContentSession contentSession) throws PlayerException {
        return getContentItem(contentSession, InstrumentationSession.NULL);
    }

    public VMNContentItem getContentItem(VMNContentSession contentSession, @NonNull InstrumentationSession instrumentationSession)
            throws PlayerException {
        // Every exception from the steps below, including a PlayerException thrown by a service,
        // is rewrapped at the end as a GENERAL_ERROR marked CRITICAL.
        try {
            final MGID contentMgid = contentSession.getContentMgid();
            instrumentationSession.milestoneReached(PlayerConfigRequestedMilestone);
            // The configuration must come first, because it supplies the feed location used next
            // and the media-generation location and site section used per clip.
            final Configuration configuration = buildConfigurationFromPMT(contentSession);
            instrumentationSession.propertySet(PlayerConfigUrlKey, configuration.getPlayerConfigLocation());
            instrumentationSession.milestoneReached(PlayerConfigReceivedMilestone);
            // The requested milestone is set before the URI is built, so the measured span covers
            // both building the URI and fetching the document.
            instrumentationSession.milestoneReached(MediaRssService.RequestedMilestone);
            final URI mediaRssUri = mediaRssService.getMediaRssUri(configuration.getMediaRSSLocation(), contentMgid);
            instrumentationSession.propertySet(MediaRssService.UrlKey, mediaRssUri.toString());
            final Document feedDocument = mediaRssService.getDocument(mediaRssUri, authBridge, contentSession.isAuthRequired());
            instrumentationSession.milestoneReached(MediaRssService.ReceivedMilestone);
            // The COPPA flag stored here is read back inside each clip task and passed negated as
            // the last argument of getMediaGenUrl.
            final VMNContentItem.Builder itemBuilder = new VMNContentItemImpl.Builder(contentMgid, contentSession.getAppName(), configuration.getPlayerConfigDocument(), contentSession.isCOPPACompliant())
                    .authRequired(contentSession.isAuthRequired());
            mediaRssService.fillItemFromDocument(itemBuilder, feedDocument);
            final List<VMNClipImpl.Builder> clipBuilders = mediaRssService.buildClipsForDocument(feedDocument);
            // Overrides must reach the clip builders now, because each builder is finished with
            // build() inside its parallel task and later changes would not be seen.
            configuration.injectMetadata(itemBuilder, clipBuilders);
            // Shared by all clip tasks: compareAndSet lets only the first task that gets a URI
            // record the requested milestone and its URL. For example, with three clips, whichever
            // task reaches this point first records them and the other two skip this step.
            final AtomicBoolean firstMediaGenRequest = new AtomicBoolean(false);
            final List<VMNClipImpl> clips = SignallingExecutors.spreadAndCollect(executor, ALL_CLIPS_TIMEOUT_SECS, TimeUnit.SECONDS, clipBuilders, clip -> {
                boolean recordedMilestone = false;
                try {
                    final URI mediagenUri = mediaGenService.getMediaGenUrl(configuration.getMediagenLocation(), clip.mgid, authBridge.getCurrentProvider(),
                            configuration.getSiteSection(), !itemBuilder.coppaCompliant);
                    if (firstMediaGenRequest.compareAndSet(false, true)) {
                        recordedMilestone = true;
                        instrumentationSession.milestoneReached(MediaGenService.RequestedMilestone);
                        instrumentationSession.propertySet(MediaGenService.UrlKey, mediagenUri.toString());
                    }
                    return mediaGenService.populateClipBuilder(mediagenUri, clip, itemBuilder, authBridge).build();
                } finally {
                    if (recordedMilestone) {
                        instrumentationSession.milestoneReached(MediaGenService.ReceivedMilestone);
                    }
                }
            });
            return itemBuilder.clips(clips).build();
        } catch (Exception e) {
            throw PlayerException.make(ErrorCode.GENERAL_ERROR, e).setLevel(PlayerException.Level.CRITICAL);
        }
    }

    // fetches player configuration
    private Configuration buildConfigurationFromPMT(VMNContentSession contentSession) {
        // The URL is looked up separately from the document and is used only to report the
        // configuration location to instrumentation.
        final URI playerConfigUrl = playerConfigService.getPlayerConfigUrl(contentSession.getContentMgid());
        // The configuration string is unwrapped with get() on the calling thread; the anonymous
        // Configuration below keeps both the raw string and the parsed JSON.
        final String playerConfigDocumentString = playerConfigService.getPlayerConfig(contentSession.getContentMgid(), contentSession.getAppName()).get();
        final JSONObject playerConfigJSON = JSONUtil.fromString(playerConfigDocumentString);
        return new Configuration() {
            @Override
            public String getPlayerConfigLocation() {
                return playerConfigUrl.toString();
            }

            @Override
            public String getMediaRSSLocation() {
                return JSONUtil.getString(playerConfigJSON, "feed");
            }

            @Override
            public String getMediagenLocation() {
                // Prefers brightcove_mediagenRootURL and falls back to mediaGen when that value is
                // empty; org.json's optString yields an empty string for a missing key, so a
                // missing key also falls through.
                return Strings.getFirstNonEmptyString(playerConfigJSON.optString("brightcove_mediagenRootURL"), playerConfigJSON.optString("mediaGen"));
            }

            @Override
            public String getPlayerConfigDocument() {
                return playerConfigDocumentString;
            }

            @Override
            public String getSiteSection() {
                // Empty string when the key is absent, since optString is used.
                return playerConfigJSON.optString("freewheelSiteSection");
            }

            @Override
            public void injectMetadata(VMNContentItem.Builder itemBuilder, List<VMNClipImpl.Builder> clipBuilders) {
                // fullEpisode is set true only when the parsed form-factor content type is
                // FULL_EPISODE; any other type sets it false.
                final FormFactor.FormFactors formFactors = FormFactor.parseFormFactorString(playerConfigJSON.optString("formFactorID"));
                itemBuilder.fullEpisode(formFactors.getContentType() == FormFactor.ContentType.FULL_EPISODE);
                // Without an overrideParams object, only the fullEpisode flag is applied.
                final JSONObject overrides = playerConfigJSON.optJSONObject("overrideParams");
                if (overrides != null) {
                    // Title and link apply to the item itself, while franchise, artist, media
                    // player and owner org are applied to every clip builder. The title takes
                    // playlist_rep_title first and falls back to playlist_title when that is
                    // empty.
                    Generics.with(Strings.getFirstNonEmptyString(overrides.optString("playlist_rep_title"), overrides.optString("playlist_title")), itemBuilder::title);
                    Generics.with(Strings.getFirstNonEmptyString(overrides.optString("video_link")), link -> itemBuilder.link(URI.create(link)));
                    Generics.with(Strings.getFirstNonEmptyString(overrides.optString("franchise")), franchise -> Generics.forEach(clipBuilders, clip -> clip.franchise(franchise)));
                    Generics.with(Strings.getFirstNonEmptyString(overrides.optString("artist")), artist -> Generics.forEach(clipBuilders, clip -> clip.artist(artist)));
                    Generics.with(Strings.getFirstNonEmptyString(overrides.optString("media_player")), mediaPlayer -> Generics.forEach(clipBuilders, clip -> clip.mediaPlayerURL(URIPattern.forString(mediaPlayer))));
                    Generics.with(Strings.getFirstNonEmptyString(overrides.optString("owner_org")), ownerOrg -> Generics.forEach(clipBuilders, clip -> clip.ownerOrg(ownerOrg)));
                }
            }
        };
    }

    /**
     * Contract between buildConfigurationFromPMT and getContentItem: the three location getters
     * and the site section feed the later fetches, and injectMetadata must run before the clip
     * builders are built.
     */
    interface Configuration {
        String getPlayerConfigLocation();
        String getMediaRSSLocation();
        String getMediagenLocation();
        String getPlayerConfigDocument();
        String getSiteSection();
        void injectMetadata(VMNContentItem.Builder itemBuilder, List<VMNClipImpl.Builder> clipBuilders);
    }
}
