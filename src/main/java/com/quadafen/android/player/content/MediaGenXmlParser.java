/*
 * Parses a MediaGen XML response string with an Android pull parser and writes what it finds into
 * a VMNClipImpl.Builder. Control runs from parseXml to parsePackage, then to parseVideo for each
 * video element, which sorts each item by its attributes: a placement attribute makes it an
 * overlay, a code attribute makes it a server error, and anything else is a playable video. A
 * video item sets the live, DVR and TTL flags, then hands its rendition, transcript, beacons and
 * timezone children to their own helpers. Each helper starts by requiring its own start tag and
 * must return with the parser on its matching end tag, because the caller's loop stops at the next
 * END_TAG it sees. The only instance state is the ErrorHandler, which receives non-fatal reports
 * about overlays.
 */
package com.quadafen.android.player.content;

import android.util.Xml;

import com.quadafen.android.player.model.StreamOffset;
import com.quadafen.android.player.model.VMNBeacon;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.android.player.model.VMNClipOverlay;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.model.VMNRenditionImpl;
import com.quadafen.log.PLog;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stateless class for parsing the XML response from MediaGen.
 */
public class MediaGenXmlParser {

    protected static final String TAG = MediaGenXmlParser.class.getSimpleName();

    /*
     * The key constants defined here represent the names found on the wire in raw string form.
     */
    protected static final String VIDEO = "video";
    protected static final String PACKAGE = "package";
    protected static final String ITEM = "item";
    protected static final String CODE = "code";
    protected static final String BEACONS = "beacons";
    protected static final String BEACON = "beacon";
    protected static final String PROP = "prop";
    protected static final String TIMEZONE = "timezone";
    protected static final String TTL = "liveStreamTTL";
    protected static final String OFFSETHOURS = "offsetHours";
    protected static final String ELAPSED = "elapsed";
    protected static final String XML_URL = "url";
    protected static final String METHOD = "method";
    private static final String TYPE = "type";
    protected static final String START_TIME = "startTime";
    private static final String TRANSCRIPT = "transcript";
    private static final String TYPOGRAPHIC = "typographic";
    /**
     * A null namespace matches attributes and tags with no namespace, which is how every name is
     * read once namespace processing is turned off in parseXml.
     */
    protected static final String NS = null;
    protected static final String FORMAT = "format";
    protected static final String LIVE = "live";
    protected static final String DVR = "dvr";
    protected static final String DURATION = "duration";
    protected static final String PLACEMENT = "placement";
    protected static final String X_PERCENT = "xPercent";
    protected static final String Y_PERCENT = "yPercent";
    protected static final String HEIGHT = "height";
    protected static final String WIDTH = "width";
    private static final String UNIT = "timeUnit";
    private static final String TTML = "ttml";
    private static final String WEBVTT = "vtt";

    private static final String CDN = "cdn";
    private static final String NIELSENID3 = "nielsenID3";
    protected static final String SRC = "src";
    protected static final String RENDITION = "rendition";
    /**
     * Receives non-fatal parse reports for overlay items, so a bad overlay does not stop the clip
     * from being built.
     */
    private ErrorHandler errorHandler;

    protected MediaGenXmlParser(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void parseXml(VMNClipImpl.Builder builder, String xml) throws XmlPullParserException, IOException,
            MediaGenException {
        // The reader is closed in the finally block, so it is released even when parsing throws.
        StringReader reader = new StringReader(xml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            // Moves past the XML declaration and whitespace to the first start tag; parsePackage
            // then requires that tag to be package, or require throws XmlPullParserException.
            parser.nextTag();
            parsePackage(builder, parser);
        } finally {
            reader.close();
        }
    }

    protected void parsePackage(VMNClipImpl.Builder builder, XmlPullParser parser) throws XmlPullParserException,
            IOException, MediaGenException {
        parser.require(XmlPullParser.START_TAG, NS, PACKAGE);
        // The loop relies on parseVideo leaving the parser on the end tag of video, so the END_TAG
        // that stops it is the end of package.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(VIDEO)) {
                parseVideo(builder, parser);
            }
        }
    }

    /**
     * MediaGen video response might include overlays or not
     */
    protected void parseVideo(VMNClipImpl.Builder builder, XmlPullParser parser) throws XmlPullParserException,
            IOException, MediaGenException {
        parser.require(XmlPullParser.START_TAG, NS, VIDEO);
        // Set only after a plain video item has parsed without error; overlay and error items
        // never set it.
        boolean videoSeen = false;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Every child element of video must be an item; any other tag makes require throw
                // XmlPullParserException out of the whole parse.
                parser.require(XmlPullParser.START_TAG, NS, ITEM);
                if (!Strings.isEmpty(parser.getAttributeValue(NS, PLACEMENT))) {
                    try {
                        // Runtime failures from the overlay, such as a missing numeric attribute,
                        // a malformed src URI or a missing src, are reported as non-fatal and the
                        // loop moves on to the next item.
                        builder.addOverlay(parseOverlayItem(parser));
                    } catch (RuntimeException e) {
                        errorHandler.fail(PlayerException.make(MediaGenService.MEDIAGEN_PARSE_ERROR)
                                .setLevel(PlayerException.Level.NONFATAL)
                                .addMessage("Error parsing URL from the " + "mediaGenOverlayItem XML: " + e));
                        // If the failure happened while reading attributes, the parser is still on
                        // the item's start tag and must be skipped to its end tag. If it happened
                        // after the children were read, the parser is already on the end tag and
                        // another skip would consume the rest of the document.
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skip(parser); // failed on the item's attributes: the overlay is skipped whole
                        }
                    }
                } else if (!Strings.isEmpty(parser.getAttributeValue(NS, CODE))) {
                    // media gen returning an error.
                    parseVideoItem(builder, parser);
                } else {
                    // media gen returning a video.
                    if (videoSeen) {
                        // A second video item is still parsed, and its values are passed to the
                        // same builder as the first.
                        PLog.e(TAG, "Error, more than one video present in media gen XML!");
                    }
                    try {
                        parseVideoItem(builder, parser);
                        // Set after the call returns, so a video item counts even if it held no
                        // rendition elements.
                        videoSeen = true;
                    } catch (MediaGenException mgve) {
                        // Only logged, so that the remaining items are still parsed
                        PLog.e(TAG, "XML format error : " + mgve.getText());
                    }
                }
            }
        }

        // At least one video stream must be present
        if (!videoSeen) {
            // Reached when no plain video item completed, for example a response with only overlay
            // items. An item with a code attribute never reaches this point, because its
            // MediaGenException leaves this method first.
            throw new MediaGenException(MediaGenException.Code.NO_RENDITIONS,
                    "Media gen xml response does not include a video");
        }
    }

    /*
     * E.g.: <item placement="OverlayTopLeft" format="webp" height="460"
     * width="1280" xPercent="23" yPercent="18" startTime="60" duration="60"
     * timeUnit="seconds"> <src>URI</src> </item>
     */
    private VMNClipOverlay parseOverlayItem(XmlPullParser parser) throws IOException, XmlPullParserException,
            IllegalStateException {
        parser.require(XmlPullParser.START_TAG, NS, ITEM);

        // A missing attribute gives null, which matches none of the names below and falls to
        // UNKNOWN.
        String formatString = parser.getAttributeValue(NS, FORMAT);
        VMNClipOverlay.ImageFormat format;
        if ("webp".equalsIgnoreCase(formatString)) {
            format = VMNClipOverlay.ImageFormat.WEBP;
        } else if ("jpeg".equalsIgnoreCase(formatString) || "jpg".equalsIgnoreCase(formatString)) {
            format = VMNClipOverlay.ImageFormat.JPEG;
        } else if ("png".equalsIgnoreCase(formatString)) {
            format = VMNClipOverlay.ImageFormat.PNG;
        } else {
            format = VMNClipOverlay.ImageFormat.UNKNOWN;
            // An unknown format is only reported; the overlay is still built with UNKNOWN.
            errorHandler.fail(PlayerException.make(MediaGenService.MEDIAGEN_PARSE_ERROR)
                    .setLevel(PlayerException.Level.NONFATAL)
                    .addMessage("Cannot parse overlay item -- format must be one of " + "png, jpg/jpeg, webp"));
        }

        TimeUnit timeUnit;
        String timeUnitString = parser.getAttributeValue(NS, UNIT);
        if (timeUnitString == null) {
            timeUnit = TimeUnit.SECONDS;
        } else {
            timeUnit = MediaGenService.parseTimeUnit(timeUnitString);
        }
        // Times are converted to milliseconds; for example, startTime 60 and duration 60 in
        // seconds give start 60000 and end 120000. A missing or non-numeric value makes parseLong
        // throw NumberFormatException, which parseVideo catches.
        long start = timeUnit.toMillis(Long.parseLong(parser.getAttributeValue(NS, START_TIME)));
        long end = start
                + timeUnit.toMillis(Long.parseLong(parser.getAttributeValue(NS, DURATION)));
        int width = Integer.parseInt(parser.getAttributeValue(NS, WIDTH));
        int height = Integer.parseInt(parser.getAttributeValue(NS, HEIGHT));

        // The percentages must be whole numbers; for example, xPercent 23 gives 0.23f, while a
        // value like 23.5 throws NumberFormatException.
        float xPct = Integer.parseInt(parser.getAttributeValue(NS, X_PERCENT)) / 100.0f;
        float yPct = Integer.parseInt(parser.getAttributeValue(NS, Y_PERCENT)) / 100.0f;

        URI src = null;

        // nextTag throws if non-whitespace text sits between the item's children.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            String tag = parser.getName();
            if (SRC.equals(tag)) {
                parser.require(XmlPullParser.START_TAG, NS, SRC);
                // readText leaves the parser on the end tag of src, which the next line checks. If
                // there are several src elements, the last one is kept.
                src = URI.create(readText(parser));
                parser.require(XmlPullParser.END_TAG, NS, SRC);
            } else {
                skip(parser);
            }
        }
        if (src == null) {
            // By this point the children have been consumed and the parser is on the item's end
            // tag, so parseVideo must not skip again.
            throw new IllegalStateException("Source URI required for overlay");
        }
        parser.require(XmlPullParser.END_TAG, NS, ITEM);
        // start and end are already in milliseconds, so the unit passed here is MILLISECONDS, not
        // the unit from the XML.
        return new VMNClipOverlay(format, src, start, end, TimeUnit.MILLISECONDS, width, height, xPct, yPct);
    }

    private static void parseVideoItem(VMNClipImpl.Builder builder, XmlPullParser parser) throws IOException,
            XmlPullParserException, MediaGenException {
        parser.require(XmlPullParser.START_TAG, NS, ITEM);
        // An item with a code attribute is a server-side error: its text becomes the message and
        // the exception leaves parseVideo without being caught there.
        String code = parser.getAttributeValue(NS, CODE);
        if (!Strings.isEmpty(code)) {
            String message = readText(parser);
            throw new MediaGenException(code, message);
        }

        boolean isLive = false;
        String isLiveString = parser.getAttributeValue(NS, LIVE);
        // Boolean.parseBoolean is true only for "true" in any letter case; any other value leaves
        // the flag false.
        if (!Strings.isEmpty(isLiveString)) {
            isLive = Boolean.parseBoolean(isLiveString);
        }
        builder.isLive(isLive);

        boolean isDVR = false;
        String isDVRString = parser.getAttributeValue(NS, DVR);
        if (!Strings.isEmpty(isDVRString)) {
            isDVR = Boolean.parseBoolean(isDVRString);
        }
        builder.isDVR(isDVR);

        // dont throw exception or print stack trace
        // if TTL can't be parsed or doesn't exist
        int liveStreamTTL = -1;
        // An absent value or one Integer.valueOf cannot parse, including an overflowing one,
        // leaves -1.
        String liveStreamTTLString = parser.getAttributeValue(NS, TTL);
        if (!Strings.isEmpty(liveStreamTTLString)) {
            liveStreamTTL = convertStringToInt(liveStreamTTLString);
        }
        builder.liveStreamExpiry((long) liveStreamTTL);

        // Each case must leave the parser on its own element's end tag, so the END_TAG that ends
        // this loop is the end of item.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case RENDITION:
                        VMNRenditionImpl rendition = parseRendition(parser);
                        builder.rendition(rendition);
                        break;
                    case TRANSCRIPT:
                        // parseTranscript has already consumed the end of transcript, so the
                        // captions are added only after the element has been fully read.
                        Map<VMNClip.CaptionType, String> captionTypeStringMap = parseTranscript(parser);
                        for (Map.Entry<VMNClip.CaptionType, String> entry : captionTypeStringMap.entrySet()) {
                            try {
                                String uriString = entry.getValue();
                                // A src attribute that was missing gives a null value here, so
                                // this call fails before URI.create is reached.
                                if (uriString.isEmpty()) {
                                    throw PlayerException.make(VMNClip.CAPTION_URI_NOT_FOUND)
                                            .setLevel(PlayerException.Level.NONFATAL);
                                }
                                URI captionURI = URI.create(uriString);
                                builder.addCaption(entry.getKey(), captionURI);
                            } catch (RuntimeException e) {
                                // Any runtime failure in this block, such as URI.create rejecting
                                // a malformed string, is rethrown as a non-fatal
                                // MEDIAGEN_PARSE_ERROR wrapping the cause, and this stops the
                                // caption loop.
                                throw PlayerException.make(MediaGenService.MEDIAGEN_PARSE_ERROR, e)
                                        .setLevel(PlayerException.Level.NONFATAL);
                            }
                        }
                        break;
                    case BEACONS:
                        parseBeacons(builder, parser);
                        break;
                    case TIMEZONE:
                        StreamOffset streamOffset = parseTimezone(parser);
                        builder.streamOffset(streamOffset);
                        break;
                    default:
                        // Unknown children are consumed along with all their nested content, which
                        // keeps the depth right for this loop.
                        skip(parser);
                }
            }
        }

        parser.require(XmlPullParser.END_TAG, NS, ITEM);
    }

    /**
     * Returns the first DeliveryType, in enum declaration order, whose mimeType contains the given
     * text. The match is by case-sensitive substring, so a short value can match more than one
     * type and the earliest one wins. Null, empty or unmatched input gives defValue.
     */
    private static VMNRendition.DeliveryType findPartialTypeValue(String partialTypeString,
            VMNRendition.DeliveryType defValue) {
        VMNRendition.DeliveryType retVal = defValue;
        if (!Strings.isEmpty(partialTypeString)) {
            for (VMNRendition.DeliveryType deliveryType : VMNRendition.DeliveryType.values()) {
                if (deliveryType.mimeType.contains(partialTypeString)) {
                    retVal = deliveryType;
                    break;
                }
            }
        }
        return retVal;
    }

    private static void parseBeacons(VMNClipImpl.Builder builder, XmlPullParser parser) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, NS, BEACONS);
        // Only beacon children are read; parseBeacon ends on the end tag of beacon, so the END_TAG
        // that ends this loop is the end of beacons.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(BEACON)) {
                builder.addBeacon(parseBeacon(parser));
            }
        }
    }

    /*
     * <beacon elapsed="5" method="POST" url="http://someurl.com/" type="complete">
     * <prop name="aName" value="someValue" />
     * </beacon>
     */
    private static VMNBeacon parseBeacon(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, BEACON);
        Map<String, Object> props;
        String elapsed = parser.getAttributeValue(NS, ELAPSED);
        String url = parser.getAttributeValue(NS, XML_URL);
        String method = parser.getAttributeValue(NS, METHOD);
        String type = parser.getAttributeValue(NS, TYPE);
        String startTime = parser.getAttributeValue(NS, START_TIME);
        if (method == null) {
            method = "GET";
        } else {
            // The value is trimmed and upper-cased before checking; for example, " post " becomes
            // "POST". Anything other than POST or GET, such as PUT, falls back to GET with a debug
            // log.
            method = method.trim().toUpperCase();
            // normalize the method -- only post or get is accepted
            if (!"POST".equals(method) && !"GET".equals(method)) {
                PLog.d(TAG, "MediaGen HTTP request type is not POST" + " or GET.  Defaulting to " + "GET"
                        + ".");
                method = "GET";
            }
        }
        PLog.v(TAG, String.format("elapsed = %s, url = %s, method = %s, type = %s, " + "startTime = %s", elapsed, url,
                method, type, startTime));

        props = new HashMap<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(PROP)) {
                Map<String, Object> prop = parseProp(parser);
                // Props from all prop children are merged into one map; if a name repeats, the
                // later value replaces the earlier one.
                props.putAll(prop);
                // parseProp does not advance the parser, so this step moves from the prop start
                // tag to its end tag. Without it, the prop's END_TAG would end the beacon loop too
                // early.
                parser.next();
            }
        }

        // elapsed is parsed as a long, for example "5" gives 5L; when it is absent it stays null.
        // A non-numeric value throws NumberFormatException out of this method.
        return new VMNBeacon.Builder(url).startTime(startTime).elapsed(elapsed == null ? null : Long.parseLong(elapsed))
                .method(method).type(type).props(props).build();
    }

    /*
     * <prop name="aName" value="someValue" />
     */
    private static Map<String, Object> parseProp(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Returns a one-entry map of the name attribute to the value attribute; either one is null
        // when absent. The parser is left on the prop start tag.
        parser.require(XmlPullParser.START_TAG, NS, PROP);
        String propName = parser.getAttributeValue(NS, "name");
        String propValue = parser.getAttributeValue(NS, "value");
        Map<String, Object> prop = new HashMap<>();
        prop.put(propName, propValue);
        return prop;
    }

    /**
     * <rendition type="HLS" cdn="level_3" duration="0|[long]">
     * <src>URI</src>
     * </rendition>
     *
     * @param parser open XmlPullParser (will be stepwise advanced to end tag)
     * @return VMNRendition
     * @throws XmlPullParserException See XPP exception.
     * @throws IOException            See XPP exception.
     * @NotThreadSafe
     */
    private static VMNRenditionImpl parseRendition(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, RENDITION);
        String partialType = parser.getAttributeValue(NS, TYPE);
        // An absent or unmatched type falls back to HLS.
        VMNRendition.DeliveryType type = findPartialTypeValue(partialType, VMNRendition.DeliveryType.HLS);

        String cdn = parser.getAttributeValue(NS, CDN);

        String durationString = parser.getAttributeValue(NS, DURATION);

        String nID3String = parser.getAttributeValue(NS, NIELSENID3);
        boolean nID3 = false;
        // Only "true" in any letter case turns on the Nielsen ID3 flag.
        if (nID3String != null && "true".equalsIgnoreCase(nID3String)) {
            nID3 = true;
        }
        Long duration = null;
        // duration stays null when absent or not a valid long; otherwise it is taken as seconds,
        // so "30" becomes 30 seconds.
        if (!Strings.isEmpty(durationString)) {
            try {
                duration = Long.valueOf(durationString);
            } catch (NumberFormatException e) {
                // Non-fatal- better to skip the know dur than
                // crash
                // out of rendition parsing!
                PLog.w(TAG, String.format("Invalid numeric (long) value" + " for duration: %s", durationString), e);
            }
        }

        // Stays null if the rendition has no src child; no check is made here before it is passed
        // to the builder.
        URI src = null;

        while (parser.nextTag() != XmlPullParser.END_TAG) {
            String tag = parser.getName();
            if (SRC.equals(tag)) {
                parser.require(XmlPullParser.START_TAG, NS, SRC);
                src = URI.create(readText(parser));
                parser.require(XmlPullParser.END_TAG, NS, SRC);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NS, RENDITION);

        // The cdn attribute may be null when absent; it is passed to Cdn.forName as it is.
        VMNRendition.Cdn renditionCdn = VMNRendition.Cdn.forName(cdn);
        return new VMNRenditionImpl.Builder(src, type).cdn(renditionCdn).duration(duration, TimeUnit.SECONDS)
                .nielsenID3(nID3).build();
    }

    /**
     * parse the <timezone> element in the MediaGen XML just for the offset hours attribute
     *
     * @param parser
     * @return StreamOffset for this stream or NO_OFFSET if the stream does not specify
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static StreamOffset parseTimezone(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The finally block runs after the return value is chosen and moves to the timezone end
        // tag, so the element must be empty. Text or a child inside it makes require throw, and
        // that exception replaces the return.
        parser.require(XmlPullParser.START_TAG, NS, TIMEZONE);
        try {
            String offsetHoursValue = parser.getAttributeValue(NS, OFFSETHOURS);
            if (offsetHoursValue == null) {
                return StreamOffset.NO_OFFSET;
            }
            int offsetHours = 0;
            try {
                offsetHours = Integer.parseInt(offsetHoursValue);
            }
            catch (NumberFormatException e) {
                PLog.w(TAG,
                        String.format("Expected numeric" + " timezone.offsetHours; got %s", offsetHoursValue),
                        e);

                return StreamOffset.NO_OFFSET;
            }
            // A zero offset, a non-numeric value and a missing attribute all give NO_OFFSET; for
            // example, "-5" gives a StreamOffset of -5 hours.
            if (offsetHours == 0) {
                return StreamOffset.NO_OFFSET;
            }

            return new StreamOffset(offsetHours, TimeUnit.HOURS);
        } finally {
            parser.next();
            parser.require(XmlPullParser.END_TAG, NS, TIMEZONE);
        }
    }

    private static Map<VMNClip.CaptionType, String> parseTranscript(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, NS, TRANSCRIPT);
        // Keyed by caption type, so a second typographic element with the same format replaces the
        // first URI string.
        Map<VMNClip.CaptionType, String> transcriptMap = new EnumMap<>(VMNClip.CaptionType.class);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TYPOGRAPHIC)) {
                parseTypographic(parser, transcriptMap);
            }
        }
        // parseTypographic ends on its own end tag, so the END_TAG that ends the loop is the end
        // of transcript.
        parser.require(XmlPullParser.END_TAG, NS, TRANSCRIPT);
        return transcriptMap;
    }

    private static void parseTypographic(XmlPullParser parser, Map<VMNClip.CaptionType, String> transcriptMap)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, TYPOGRAPHIC);
        try {
            // A missing format attribute ends in a NullPointerException; the finally block still
            // advances the parser first. Formats other than ttml and vtt are ignored, and a
            // missing src puts null into the map.
            String format = parser.getAttributeValue(NS, FORMAT);
            if (format.equals(TTML)) {
                transcriptMap.put(VMNClip.CaptionType.TTML,
                        parser.getAttributeValue(NS, SRC));
            }
            if (format.equals(WEBVTT)) {
                transcriptMap.put(VMNClip.CaptionType.WEBVTT,
                        parser.getAttributeValue(NS, SRC));
            }
        } finally {
            // The element must have no content: the very next event has to be its end tag, or
            // require throws.
            parser.next();
            parser.require(XmlPullParser.END_TAG, NS, TYPOGRAPHIC);
        }
    }

    /**
     * If the next event is text, returns it and moves on to the end tag. Otherwise it returns an
     * empty string and the parser is already on that next event; for an empty element like
     * <src></src>, that is the end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Assuming the XPP is at a start tag ensures you will come to the same
     * end-tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Counts depth from the start tag; for example, <a><b/></a> goes 1, 2, 1, 0 and stops on
        // the end of a, so the caller's loop resumes after the whole element.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("Skip called on non-open tag");
        }

        for (int depth = 1; depth != 0; ) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * Returns -1 for any unparseable or overflowing input, so a real value of -1 cannot be told
     * apart from a failure.
     */
    private static int convertStringToInt(String toConvert) {
        int value;
        try {
            value = Integer.valueOf(toConvert);
        } catch (NumberFormatException nfe) {
            value = -1;
        }
        return value;
    }
}
