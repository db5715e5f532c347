/*
 * Checks the structure of an mRSS DOM document before it is processed, and throws
 * IllegalStateException on the first rule it breaks. The root must be rss with an xmlns:media
 * attribute equal to the expected media namespace, and must hold exactly one channel. That channel
 * must hold at least one item, and each item at least one guid. Validation goes top-down, so each
 * channel and item is checked at the moment it is found, and an empty title, link or guid only
 * logs a warning.
 */
package com.quadafen.android.player.content;

import com.quadafen.log.PLog;
import com.quadafen.util.Strings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for validating the mRSS Document is valid format before processing
 */
public class MediaRSSValidator {
    public static final String TAG = MediaRSSValidator.class.getSimpleName();

    private MediaRSSValidator() {

    }

    /**
     * Returns the same document it was given, unchanged, so a call can wrap where the document is
     * used; a document with no root element throws here.
     */
    public static Document validateMRSSDocument(Document mRSSDocument) throws IllegalStateException {
        Element root = mRSSDocument.getDocumentElement();
        if (root == null) {
            throw new IllegalStateException("mRSS Document requires elements");
        }
        // Check mRSS Document root elements
        validateMRSSDocumentRoot(root);

        return mRSSDocument;
    }

    /**
     * The checks on the root run in order: its name, then whether the attribute is present, then
     * the attribute's value. The first one that fails throws.
     */
    public static void validateMRSSDocumentRoot(Element root) throws IllegalStateException {
        // mRSS root node should be <rss>
        if (!"rss".equals(root.getNodeName())) {
            throw new IllegalStateException("mRSS Document requires <rss> as a root element");
        } else if (!root.hasAttribute("xmlns:media")) {
            throw new IllegalStateException("mRSS Document requires root element to have attribute xmlns:media");
        } else if (!"http://search.yahoo.com/mrss/".equals(root.getAttribute("xmlns:media"))) {
            throw new IllegalStateException(
                    "mRSS Document xmlns:media attribute must " + "be http://search.yahoo.com/mrss/");
        }

        NodeList rootChildren = root.getChildNodes();
        boolean containsChannel = false;
        int channelCount = 0;
        // Text nodes are skipped, and any other non-channel child falls to the default case and is
        // ignored.
        for (int i = 0; i < rootChildren.getLength(); i++) {
            Node child = rootChildren.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                continue;
            }
            String nodeName = child.getNodeName();
            switch (nodeName) {
                case "channel":
                    validateMRSSDocumentChannel(child);
                    containsChannel = true;
                    channelCount++;
                    break;
                default:
                    break;
            }
        }

        // Both zero and more than one channel fail; each channel has already been validated in the
        // loop, so an error inside a channel is thrown before this count check.
        if (!containsChannel || channelCount != 1) {
            // Must include single <channel> element
            throw new IllegalStateException("mRSS Document root element requires one " + "channel element");
        }
    }

    public static void validateMRSSDocumentChannel(Node channel) throws IllegalStateException {
        String parentNodeName = channel.getNodeName();
        NodeList children = channel.getChildNodes();
        int numItems = 0;
        // Only title, link and item are checked; every other child is ignored.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                continue;
            }
            String nodeName = child.getNodeName();
            switch (nodeName) {
                case "title":
                    checkTextIfEmpty(child, parentNodeName);
                    break;
                case "link":
                    checkTextIfEmpty(child, parentNodeName);
                    break;
                case "item":
                    validateMRSSDocumentItem(child);
                    numItems++;
                    break;
                default:
                    break;
            }
        }

        if (numItems < 1) {
            // Must include at least 1 <item></item>
            throw new IllegalStateException("mRSS channel requires at least one item " + "element");
        }
    }

    public static void validateMRSSDocumentItem(Node item) throws IllegalStateException {
        String parentNodeName = item.getNodeName();
        NodeList children = item.getChildNodes();
        int numGuids = 0;
        // Text nodes are not skipped here, but their node name never equals guid, so they are not
        // counted.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String nodeName = child.getNodeName();
            if ("guid".equals(nodeName)) {
                checkTextIfEmpty(child, parentNodeName);
                numGuids++;
            }
        }

        if (numGuids == 0) {
            // Must include at least 1 <guid></guid>
            throw new IllegalStateException("mRSS channel requires at least one item " + "element");
        }
    }

    /**
     * getTextContent includes the text of all descendants. The warning names the parent and the
     * child, for example "mRSS Document node item requires a guid", and never throws.
     */
    public static void checkTextIfEmpty(Node node, String parentNodeName) throws IllegalStateException {
        String text = node.getTextContent();
        if (Strings.isEmpty(text)) {
            // Only a warning; an empty node does not fail validation
            PLog.w(TAG, String.format("mRSS Document node %s requires a %s", parentNodeName, node.getNodeName()));
        }
    }
}
