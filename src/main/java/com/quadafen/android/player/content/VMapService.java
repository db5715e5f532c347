/*
 * Turns a JSON-encoded VMAP document into a clip builder that carries one HLS rendition and, when
 * the document has one, a WebVTT caption URI. The rendition's source, lengths, time-to-live and
 * context id come from the content object under the VMAP and smls extension nodes. The caption URL
 * comes from an optional timed-text object beside it. A missing required node surfaces as an
 * unchecked JSON exception, while caption failures go to the injected error handler as nonfatal
 * and the builder is still returned.
 */
package com.quadafen.android.player.content;

import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.model.VMNRenditionImpl;
import com.quadafen.android.player.util.JSONUtil;
import com.quadafen.log.PLog;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VMapService {
    private static final String TAG = VMapService.class.getSimpleName();

    public static final String VMAP_EXTENSIONS_NODE = "vmap:Extensions";
    public static final String SMLS_EXTENSIONS_NODE = "smls:extensions";
    public static final String SMLS_CONTENT_NODE = "smls:content";
    public static final String SMLS_TIMED_TEXT = "smls:timedTextURL";
    public static final String REQUEST_ID = "requestId";

    /**
     * Content fields are read by these exact keys, including the leading '@'.
     */
    public static final String CONTENT_URI = "@contentUri";
    public static final String DURATION = "@contentLength";
    public static final String MONETIZED_DURATION = "@payloadLength";
    public static final String CONTENT_IMPRESSION_URL = "@url";
    public static final String CONTENT_IMPRESSION_TIME = "@time";
    public static final String TIME_TO_LIVE = "@ttl";
    public static final String CONTEXT_ID = "@contextId";
    public static final String AD_KEY = "@key";
    public static final String AD_VALUE = "@value";
    public static final String CAPTIONS_URL = "#text";
    public static final String CAPTIONS_FORMAT = "?????";
    private final ErrorHandler errorHandler;

    public VMapService(ErrorHandler errorHandler) {
        this.errorHandler = Utils.requireArgument("errorHandler", errorHandler);
    }

    public VMNClipImpl.Builder buildClipFromVMap(MGID mgid, String vmap) {
        try {
            JSONObject vmapExtensions = new JSONObject(vmap);
            JSONObject smlsExtensions = vmapExtensions.getJSONObject(VMAP_EXTENSIONS_NODE).getJSONObject(SMLS_EXTENSIONS_NODE);

            JSONObject content = smlsExtensions.getJSONObject(SMLS_CONTENT_NODE);
            // optJSONObject yields null when the key is absent or not an object, so captions stay
            // optional.
            JSONObject captions = smlsExtensions.optJSONObject(SMLS_TIMED_TEXT);

            // The three numeric fields are passed to the builder as seconds. The context id is
            // parsed only when its key exists; an unparsable UUID throws IllegalArgumentException,
            // which the JSONException handler below does not catch.
            VMNRenditionImpl rendition = new VMNRenditionImpl.Builder(URI.create(content.getString(CONTENT_URI)),
                    VMNRendition.DeliveryType.HLS)
                    .duration(JSONUtil.optStringToLong(content, DURATION), TimeUnit.SECONDS)
                    .timeToLive(JSONUtil.optStringToLong(content, TIME_TO_LIVE), TimeUnit.SECONDS)
                    .monetizedDuration(JSONUtil.optStringToLong(content, MONETIZED_DURATION), TimeUnit.SECONDS)
                    .contextId(content.has(CONTEXT_ID) ? UUID.fromString(content.getString(CONTEXT_ID)) : null)
                    .build();

            VMNClipImpl.Builder builder = new VMNClipImpl.Builder(mgid).modelDocument(vmap).rendition(rendition);
            if (null != captions) {
                // A caption failure, such as URI.create rejecting the text, is reported as
                // NONFATAL under CAPTION_URI_NOT_FOUND, and the clip is returned without a
                // caption.
                try {
                    if (captions.has(CAPTIONS_URL)) {
                        builder.addCaption(VMNClip.CaptionType.WEBVTT,
                                URI.create(captions.getString(CAPTIONS_URL)));
                        // Only add specifically supported versions here.
                    } else {
                        PLog.w(TAG, "Captions URL absent from VMap response.");
                    }
                } catch (RuntimeException ex) {
                    errorHandler.fail(PlayerException.make(VMNClip.CAPTION_URI_NOT_FOUND, ex)
                            .setLevel(PlayerException.Level.NONFATAL));
                }
            }

            return builder;
        } catch (JSONException ex) {
            // Wrapping the checked exception lets callers avoid declaring JSONException.
            throw new JSONUtil.JSONRuntimeException(ex);
        }
    }
}
