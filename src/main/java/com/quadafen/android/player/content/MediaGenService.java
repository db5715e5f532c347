/*
 * Builds MediaGen request URIs from a URL template, fetches the response over HTTP and hands it to
 * MediaGenXmlParser together with a clip builder. A caller first gets a URI from getMediaGenUrl
 * and then passes it to populateClipBuilder, which adds an auth cookie when the content item
 * requires authentication. The injected HttpService, PlayerResources and ErrorHandler are the only
 * instance state. Fetch failures surface as PlayerException with MEDIAGEN_FETCH_ERROR and parse
 * failures with MEDIAGEN_PARSE_ERROR. parseTimeUnit is a standalone static helper for unit
 * strings.
 */
package com.quadafen.android.player.content;

import com.quadafen.android.R;
import com.quadafen.android.auth.AuthBridge;
import com.quadafen.android.auth.AuthInfo;
import com.quadafen.android.auth.AuthProvider;
import com.quadafen.android.player.PlayerResources;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.util.Auth;
import com.quadafen.android.util.AndroidUtil;
import com.quadafen.log.PLog;
import com.quadafen.net.HttpService;
import com.quadafen.net.URIBuilder;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Strings;
import com.quadafen.util.Utils;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A service to handle communication with MediaGen.
 * <ul>
 * <li>Can construct URLs.
 * <li>Can initiate calls to MediaGen.
 * <li>Can parse responses into {@link VMNClipImpl.Builder}s.
 * </ul>
 */
public class MediaGenService {

    // MediaGen URL parameters
    private static final String DEVICE = "&device=";
    private static final String DEVICE_OS_VERSION = "&deviceOsVersion=";
    private static final String PROVIDER = "&tveprovider=";
    private static final String SSID = "&ssid=";
    private static final String EUID = "&euid=";
    private static final String EUID_ADS = "&euid.ads=";
    private static final String EUID_SSUS = "&euid.ssus=";

    /**
     * Sent as deviceOsVersion on Kindle devices in place of playerResources.coreVersion().
     */
    private static final String KINDLE_OS_VERSION = "4.0.3";

    private static final String TAG = MediaGenService.class.getName();

    // Keys and message types for instrumentation and error reporting.
    public static final ErrorCode MEDIAGEN_PARSE_ERROR = new ErrorCode(
            "MEDIAGEN_PARSE_ERROR", "Rendition is not playable", R.string.mediagen_parse_error);
    public static final ErrorCode MEDIAGEN_FETCH_ERROR = new ErrorCode(
            "MEDIAGEN_FETCH_ERROR", "Error processing clip metadata", R.string.mediagen_fetch_error);
    public static final InstrumentationSession.MilestoneType RequestedMilestone =
            new InstrumentationSession.MilestoneType("MediaGenRequested");
    public static final InstrumentationSession.MilestoneType ReceivedMilestone =
            new InstrumentationSession.MilestoneType("MediaGenReceived");
    public static final InstrumentationSession.PropertyKey UrlKey =
            new InstrumentationSession.PropertyKey("MediaGenUriKey");

    /**
     * Matching ignores case and accepts a short or long form, so "MS" gives MILLISECONDS and "m"
     * gives MINUTES, not milliseconds; anything else, including null or "sec", throws
     * IllegalArgumentException.
     */
    public static TimeUnit parseTimeUnit(final String unitString) {
        final TimeUnit timeUnit;

        if ("ms".equalsIgnoreCase(unitString) || "milliseconds".equalsIgnoreCase(unitString)) {
            timeUnit = TimeUnit.MILLISECONDS;
        } else if ("m".equalsIgnoreCase(unitString) || "minutes".equalsIgnoreCase(unitString)) {
            timeUnit = TimeUnit.MINUTES;
        } else if ("h".equalsIgnoreCase(unitString) || "hours".equalsIgnoreCase(unitString)) {
            timeUnit = TimeUnit.HOURS;
        } else if ("s".equalsIgnoreCase(unitString) || "seconds".equalsIgnoreCase(unitString)) {
            timeUnit = TimeUnit.SECONDS;
        } else {
            throw new IllegalArgumentException(
                    String.format("Could not parse unexpected time unit %s", unitString));
        }
        return timeUnit;
    }

    private final ErrorHandler errorHandler;
    private final HttpService httpService;
    private final PlayerResources playerResources;

    /**
     * All three collaborators go through Utils.requireArgument and are stored as final, so a
     * service instance keeps them for its whole lifetime.
     */
    public MediaGenService(
            final HttpService httpService,
            final PlayerResources playerResources,
            final ErrorHandler errorHandler) {
        this.httpService = Utils.requireArgument("httpService", httpService);
        this.playerResources = Utils.requireArgument("playerResources", playerResources);
        this.errorHandler = Utils.requireArgument("errorHandler", errorHandler);
    }

    /**
     * Fills the template and generates the MediaGen URI
     */
    public URI getMediaGenUrl(
            final String urlTemplate,
            final MGID mgid,
            final AuthProvider mvpdProvider,
            final String ssid,
            final boolean advertisingTracked) {
        Utils.requireArgument("urlTemplate", urlTemplate);
        Utils.requireArgument("mgid", mgid);
        Utils.requireArgument("mvpdProvider", mvpdProvider);
        Utils.requireArgument("ssid", ssid);
        final String device = Utils.requireArgument(
                "playerResources.deviceCoreName",
                this.playerResources.deviceCoreName());

        final String encodedURI = URIBuilder.encode(mgid.asString());
        // replaceAll swaps every occurrence of the {uri}, {device} and {ref} placeholders, with
        // {ref} becoming the literal text ref.
        final StringBuilder url = new StringBuilder(
                urlTemplate.replaceAll("\\{uri\\}", encodedURI)
                                   .replaceAll("\\{device\\}", device)
                                   .replaceAll("\\{ref\\}", "ref"));

        if (url.indexOf("?") == -1) {
            // If no query was included in the template, add an arbitrary one.
            url.append("?com_quadafen_android_empty=");
        }

        url.append(DEVICE_OS_VERSION).append(
                AndroidUtil.isKindle() ? KINDLE_OS_VERSION : playerResources.coreVersion());

        // Check to see if the device name is already in the url. Usually
        // it will be as part of the template, but this works with really ill-formed templates.
        if (url.indexOf(device) == -1) {
            // The check is a plain substring search over the whole URL, so the device name
            // appearing anywhere, even inside another value, suppresses this parameter.
            url.append(DEVICE).append(device);
        }
        final String mvpdProviderId = mvpdProvider.getId();
        // A provider with an empty id adds no tveprovider parameter; likewise an empty ssid below
        // adds no ssid parameter.
        if (!Strings.isEmpty(mvpdProviderId)) {
            url.append(PROVIDER).append(mvpdProviderId);
        }
        if (!ssid.isEmpty()) {
            url.append(SSID).append(ssid);
        }
        // The advertising id is always sent; euid.ads reflects advertisingTracked and euid.ssus is
        // always true.
        url.append(EUID).append(playerResources.advertisingId());
        url.append(EUID_ADS).append(advertisingTracked ? "true" : "false");
        url.append(EUID_SSUS).append("true");

        // URI.create throws IllegalArgumentException if any appended value leaves characters that
        // are not legal in a URI.
        return URI.create(url.toString());
    }

    public VMNClipImpl.Builder populateClipBuilder(
            final URI mediaGenUrl,
            final VMNClipImpl.Builder clipBuilder,
            final VMNContentItem.Builder contentItemBuilder,
            final AuthBridge authBridge) throws PlayerException {
        Utils.requireArgument("clipBuilder", clipBuilder);
        Utils.requireArgument("contentItemBuilder", contentItemBuilder);
        // authRequired must already be set on the content item builder; it decides both which
        // AuthInfo is requested and whether the cookie header is sent.
        final boolean authRequired =
                Utils.requireArgument(
                        "contentItemBuilder.authRequired",
                        contentItemBuilder.authRequired).booleanValue();
        // Called outside the try blocks, so any exception from the auth bridge reaches the caller
        // unwrapped rather than as a MediaGen error.
        final AuthInfo authInfo = authBridge.getAuthInfo(authRequired);
        final String payload;
        try {
            PLog.i(TAG, String.format(
                    "Dispatching MediaGen request to URL %s",
                    mediaGenUrl.toASCIIString()));
            final HttpService.Request request = this.httpService.get(mediaGenUrl);
            if (authRequired) {
                request.header("Cookie", Auth.getAuthCookie(authInfo));
            }
            // Only RuntimeException is caught here, so a failure while building or sending the
            // request is reported as MEDIAGEN_FETCH_ERROR with the URL in the message.
            payload = request.asString();
        } catch (RuntimeException e) {
            throw PlayerException.make(MEDIAGEN_FETCH_ERROR, e).addMessage(
                    String.format("Failed to fetch Mediagen for URL %s", mediaGenUrl.toASCIIString()));
        }

        try {
            PLog.v(TAG, String.format(
                    "MediaGen response: %s",
                    payload.replaceAll("[\\n\\r\\t]", " "))); // scrub newlines and tabs
            final MediaGenXmlParser mediaGenXmlParser = new MediaGenXmlParser(
                    this.errorHandler);
            // The same clipBuilder that was passed in is returned below, so the caller sees
            // whatever the parser set on it.
            mediaGenXmlParser.parseXml(clipBuilder, payload);
        } catch (IOException | XmlPullParserException e) {
            throw PlayerException.make(MEDIAGEN_PARSE_ERROR, e).addMessage(
                    String.format(
                            "Failed to process Mediagen for URL %s",
                            mediaGenUrl.toASCIIString()));
        } catch (MediaGenException | RuntimeException e) {
            throw PlayerException.make(MEDIAGEN_PARSE_ERROR, e).addMessage(
                    String.format(
                            "Failed to fetch/process Mediagen for URL %s",
                            mediaGenUrl.toASCIIString()));
        }
        return clipBuilder;
    }
}
