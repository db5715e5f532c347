/*
 * Builds a Media RSS request address from a template, fetches the feed with an auth cookie, then
 * parses and validates it into a DOM Document. Callers then read that Document in one of two ways:
 * fillItemFromDocument copies channel-level fields into a content item builder, and
 * buildClipsForDocument turns each item element into a clip builder. The constants are the element
 * names and category scheme values passed to MediaRSSXMLUtil lookups. Instance state is the three
 * collaborators given to the constructor, held in final fields.
 */
package com.quadafen.android.player.content;

import com.quadafen.android.R;
import com.quadafen.android.auth.AuthBridge;
import com.quadafen.android.auth.AuthInfo;
import com.quadafen.android.player.PlayerResources;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.util.Auth;
import com.quadafen.android.player.util.URIPattern;
import com.quadafen.android.util.XMLUtil;
import com.quadafen.log.PLog;
import com.quadafen.net.HttpService;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.Generics;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Strings;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaRssService {

    private static final String TAG = MediaRssService.class.getSimpleName();
    /**
     * MRSS_PARSE_ERROR wraps XML parse failures in getDocument, while MRSS_FETCH_ERROR is reported
     * as a non-fatal error when a clip has no duration; both carry the same message text and
     * differ by name and string resource.
     */
    public static final ErrorCode MRSS_PARSE_ERROR = new ErrorCode("MRSS_PARSE_ERROR", "Failure to parse or build content item", R.string.mrss_parse_error);
    public static final ErrorCode MRSS_FETCH_ERROR = new ErrorCode("MRSS_FETCH_ERROR", "Failure to parse or build content item", R.string.mrss_fetch_error);
    public static final InstrumentationSession.MilestoneType RequestedMilestone = new InstrumentationSession.MilestoneType("MediaRssRequested");
    public static final InstrumentationSession.MilestoneType ReceivedMilestone = new InstrumentationSession.MilestoneType("MediaRssReceived");
    public static InstrumentationSession.PropertyKey UrlKey = new InstrumentationSession.PropertyKey("UrlKey");
    /**
     * Element names are matched against tag names, and the urn:mtvn values are passed as scheme
     * arguments to getMediaGroupCategoryByScheme.
     */
    private static final String CHANNEL = "channel";
    private static final String LINK = "link";
    private static final String IMAGE = "image";
    private static final String URN_MTVN_PLAYLIST_URI = "urn:mtvn:playlist_uri";
    private static final String URN_MTVN_VIDEO_REP_TITLE = "urn:mtvn:video_rep_title";
    private static final String URN_MTVN_VIDEO_TITLE = "urn:mtvn:video_title";
    private static final String URN_MTVN_PLAYLIST_REP_TITLE = "urn:mtvn:playlist_rep_title";
    private static final String URN_MTVN_PLAYLIST_TITLE = "urn:mtvn:playlist_title";
    private static final String MEDIA_TITLE = "media:title";
    private static final String MEDIA_DESCRIPTION = "media:description";
    private static final String DESCRIPTION = "description";
    private static final String MEDIA_THUMBNAIL = "media:thumbnail";
    private static final String MEDIA_PLAYER = "media:player";
    private static final String MEDIA_CONTENT = "media:content";
    private static final String MEDIA_RATING = "media:rating";
    private static final String DURATION = "duration";
    private static final String URL = "url";
    private static final String SRC = "src";
    private static final String GUID = "guid";
    private static final String URN_MTVN_DISPLAY_SEO = "urn:mtvn:display:seo";
    private static final String URN_MTVN_ARTIST = "urn:mtvn:artist";
    private static final String URN_MTVN_FRANCHISE = "urn:mtvn:franchise";
    private static final String URN_MTVN_CONTENT_TYPE = "urn:mtvn:content_type";
    private static final String URN_MTVN_DISPLAY_OWNER_ORG = "urn:mtvn:display:owner_org";
    private static final String URN_MTVN_MTVN_OWNER = "urn:mtvn:mtvn_owner";
    private static final String URN_MTVN_REPORTABLE = "urn:mtvn:reportable";
    private static final String URN_MTVN_EVENT_TYPE = "urn:mtvn:eventType";
    private static final String URN_MTVN_PLAYLIST_TYPE = "urn:mtvn:playlist_type";
    private static final String ITEM = "item";
    private static final String TITLE = "title";
    private final ErrorHandler errorHandler;
    private final HttpService httpService;
    private final PlayerResources playerResources;

    /**
     * Each collaborator is passed through Utils.requireArgument along with its parameter name, and
     * the returned value is what gets stored.
     */
    public MediaRssService(HttpService httpService, PlayerResources playerResources, ErrorHandler errorHandler) {
        this.errorHandler = Utils.requireArgument("errorHandler", errorHandler);
        this.httpService = Utils.requireArgument("httpService", httpService);
        this.playerResources = Utils.requireArgument("playerResources", playerResources);
    }

    /**
     * Every occurrence of each placeholder is replaced: {uri} by the MGID string, {ref} by the
     * literal ref, and {device} by the device core name; for example "{uri}/{device}" with MGID
     * string "mgid:a:b" and core name "phone" gives "mgid:a:b/phone". URI.create throws
     * IllegalArgumentException if the result is not valid URI syntax.
     */
    public URI getMediaRssUri(String pattern, MGID mgid) {
        return URI.create(pattern
            .replaceAll("\\{uri\\}", mgid.asString())
            .replaceAll("\\{ref\\}", "ref")
            .replaceAll("\\{device\\}", playerResources.deviceCoreName()));
    }

    /**
     * Auth info is obtained before the request so its cookie can be attached; authRequired is
     * handed to the bridge unchanged. Only XMLUtilException is caught here and rethrown as
     * MRSS_PARSE_ERROR with the URL added; any other exception propagates as thrown.
     */
    public Document getDocument(URI mrssUrl, AuthBridge authBridge, boolean authRequired) throws PlayerException {
        try {
            AuthInfo authInfo = authBridge.getAuthInfo(authRequired);
            PLog.i(TAG, String.format("Dispatching MRSS request to %s", mrssUrl.toString()));
            String response = httpService.get(mrssUrl)
                .header("Cookie", Auth.getAuthCookie(authInfo))
                .asString();
            // Newlines, carriage returns and tabs become spaces so the whole response body logs as
            // one line.
            PLog.v(TAG, String.format("MRSS response: %s", response.replaceAll("[\\n\\r\\t]", " ")));
            final Document doc = XMLUtil.parseXML(response);

            // The caller receives whatever the validator returns, not necessarily the parsed
            // instance itself.
            return MediaRSSValidator.validateMRSSDocument(doc);
        } catch (XMLUtil.XMLUtilException e) {
            throw PlayerException.make(MRSS_PARSE_ERROR, e)
                .addMessage(String.format("Failed to fetch/process MRSS for %s", mrssUrl.toString()));
        }
    }

    /**
     * Reads only the first channel element and the first item within it, and returns the same
     * builder it was given. For the title, the first item's playlist_rep_title category wins over
     * the channel title; for the thumbnail, the image url attribute wins over its link attribute.
     */
    public VMNContentItem.Builder fillItemFromDocument(VMNContentItem.Builder itemBuilder, Document doc) {
        Element root = doc.getDocumentElement();
        // The document must contain a channel element: NodeList.item(0) returns null when there is
        // none, and the next line then throws NullPointerException.
        Element channel = (Element) root.getElementsByTagName(CHANNEL).item(0);
        NodeList itemNodes = channel.getElementsByTagName(ITEM);
        Element firstItem = (Element) itemNodes.item(0);

        // The link text becomes a URI through URI.create, which throws IllegalArgumentException on
        // text that is not valid URI syntax.
        Generics.with(MediaRSSXMLUtil.getTextFromNamedChild(channel, LINK), s -> itemBuilder.link(URI.create(s)));
        String thumbnailUrl = Strings.getFirstNonEmptyString(MediaRSSXMLUtil.getNodeAttr(channel, IMAGE, "url"), MediaRSSXMLUtil.getNodeAttr(channel, IMAGE, "link"));
        Generics.with(thumbnailUrl, s -> itemBuilder.thumbnailUrl(URI.create(s)));
        String title = Strings.getFirstNonEmptyString(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(firstItem, URN_MTVN_PLAYLIST_REP_TITLE) ,MediaRSSXMLUtil.getTextFromNamedChild(channel, TITLE));
        Generics.with(title, itemBuilder::title);
        Generics.with(MediaRSSXMLUtil.getTextFromNamedChild(channel, DESCRIPTION), itemBuilder::description);
        Generics.with(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(firstItem, URN_MTVN_PLAYLIST_TYPE), itemBuilder::type);

        return itemBuilder;
    }

    /**
     * getElementsByTagName searches all descendants of the root, so items are collected in
     * document order wherever they sit. A document with no items yields an empty list.
     */
    public List<VMNClipImpl.Builder> buildClipsForDocument(Document mRSSDocument) {
        List<VMNClipImpl.Builder> builders = new ArrayList<>();
        Element root = mRSSDocument.getDocumentElement();

        NodeList itemNodes = root.getElementsByTagName(ITEM);
        // Each item gets its own try, so an item that throws is logged and skipped while the
        // remaining items are still processed.
        for (int itemCounter = 0; itemCounter < itemNodes.getLength(); itemCounter++) try {
            Element clipNode = (Element) itemNodes.item(itemCounter);
            MGID mgid = null;
            NodeList childNodesOfItemNodes = clipNode.getChildNodes();
            // Only direct children are scanned, and the first guid found sets the MGID. If there
            // is no guid, mgid stays null, and the later mgid.toString() throws; the catch then
            // drops that item.
            for (int i = 0; i < childNodesOfItemNodes.getLength(); i++) {
                Node node = childNodesOfItemNodes.item(i);
                if (GUID.equals(node.getNodeName())) {
                    mgid = MGID.make(node.getTextContent());
                    break;
                }
            }
            // A missing duration is reported as a non-fatal error
            String duration = MediaRSSXMLUtil.getMediaGroupNodeAttrText(clipNode, MEDIA_CONTENT, DURATION);
            // The clip is still built and added after this report; a missing duration does not
            // drop the item.
            if(duration == null){
                errorHandler.fail(PlayerException.make(MRSS_FETCH_ERROR).setLevel(PlayerException.Level.NONFATAL));
            }

            Element mediaGroup = MediaRSSXMLUtil.getMediaGroupElement(clipNode);
            // Fields fall back in the listed order. The title tries video_rep_title, then
            // video_title, then the item title, then media:title; for example, an empty
            // video_rep_title with video_title "Intro" gives "Intro". ownerOrg prefers mtvn_owner
            // over display:owner_org. reportable is true only for the exact text "true".
            VMNClipImpl.Builder builder = new VMNClipImpl.Builder(mgid)
                .title(Strings.getFirstNonEmptyString(
                    MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_VIDEO_REP_TITLE),
                    MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_VIDEO_TITLE),
                    MediaRSSXMLUtil.getTextFromNamedChild(clipNode, TITLE),
                    MediaRSSXMLUtil.getTextFromNamedChild(mediaGroup, MEDIA_TITLE)
                ))
                .shortDescription(Strings.getFirstNonEmptyString(
                    MediaRSSXMLUtil.getTextFromNamedChild(clipNode, DESCRIPTION),
                    MediaRSSXMLUtil.getTextFromNamedChild(mediaGroup, MEDIA_DESCRIPTION)
                ))
                // The item's image element is checked before the media thumbnail
                .stillImageURL(URIPattern.forString(Strings.getFirstNonEmptyString(MediaRSSXMLUtil.getNodeAttr(clipNode, IMAGE, URL), MediaRSSXMLUtil.getNodeAttr(mediaGroup, MEDIA_THUMBNAIL, SRC))))
                .videoLinkURL(URIPattern.forString(MediaRSSXMLUtil.getTextFromNamedChild(clipNode, LINK)))
                .displaySEO(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_DISPLAY_SEO))
                .mediaPlayerURL(URIPattern.forString(MediaRSSXMLUtil.getMediaGroupNodeAttrText(clipNode, MEDIA_PLAYER, URL)))
                .mediaContentURL(URIPattern.forString(MediaRSSXMLUtil.getMediaGroupNodeAttrText(clipNode, MEDIA_CONTENT, URL)))
                //Using guid as backup
                .playlistUri(URIPattern.forString(Strings.getFirstNonEmptyString(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_PLAYLIST_URI), mgid.toString())))
                .rating(MediaRSSXMLUtil.getTextFromNamedChild(mediaGroup, MEDIA_RATING))
                .artist(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_ARTIST))
                .franchise(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_FRANCHISE))
                .contentType(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_CONTENT_TYPE))
                .ownerOrg(Strings.getFirstNonEmptyString(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_MTVN_OWNER), MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_DISPLAY_OWNER_ORG)))
                .reportable("true".equals(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_REPORTABLE)))
                .eventType(MediaRSSXMLUtil.getMediaGroupCategoryByScheme(clipNode, URN_MTVN_EVENT_TYPE))
            ;
            // The builder is added only after the whole chain finishes, so an item that throws
            // partway through never reaches the list.
            builders.add(builder);
        } catch (Exception e) {
            // The exception is passed to the warning log, and the loop continues with the next
            // item.
            PLog.w(TAG, "Error parsing clip elements in MediaRSS document", e);
        }
        return builders;
    }
}
