package com.quadafen.android.player.content;

import android.support.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for reading data in mRSS items
 */
public class MediaRSSXMLUtil {

    private MediaRSSXMLUtil() {
    }

    /**
     * Retrieves a direct child of mRSSItem DOM element matching the name provided
     * @param mRSSItem - mRSS &lt;item&gt; element in its DOM Node form
     * @param childName - name of the child node to find
     * @return Node wrapping the child Element Node, null if it doesn't exist
     */
    @Nullable
    public static Node getNamedChild(Element mRSSItem, String childName) {
        Node child = null;
        if (mRSSItem != null) {
            NodeList children = mRSSItem.getChildNodes();
            for (int x = 0; x < children.getLength(); x++) {
                Node node = children.item(x);
                // Names are compared raw, so a prefixed name such as "media:group" must be passed
                // with its prefix. Only direct children are searched, and the first match wins.
                if (node.getNodeName().equals(childName)) {
                    child = node;
                    break;
                }
            }
        }
        return child;
    }

    /**
     * Retrieves an attribute value by attribute name from a direct child of mRSSItem
     * @param mRSSItem - mRSS &lt;item&gt; element in its DOM Node form
     * @param childName - name of the child node to find
     * @param attrName - name of the attribute to read
     * @return the value of the attribute, null if it doesn't exist
     */
    @Nullable
    public static String getNodeAttr(Element mRSSItem, String childName, String attrName) {
        // Returns null for a null item, a missing child, a missing attribute, or a value that is
        // blank after trimming. Any other value is returned trimmed.
        String result = null;
        if (mRSSItem != null) {
            Node item = getNamedChild(mRSSItem, childName);
            if (item != null) {
                // Retrieve the attribute if it exists
                Node attribute = item.getAttributes().getNamedItem(attrName);
                if (attribute != null) {
                    if (!attribute.getTextContent().trim().equals("")) {
                        result = attribute.getTextContent().trim();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Retrieves text representation from direct child of mRSSItem
     * @param mRSSItem - mRSS &lt;item&gt; element in its DOM Node form
     * @param childName - name of the child node to find
     * @return the text representation of the item, null if it doesn't exist
     */
    @Nullable
    public static String getTextFromNamedChild(Element mRSSItem, String childName) {
        String result = null;
        if (mRSSItem != null) {
            Node child = getNamedChild(mRSSItem, childName);
            // Text that is blank after trimming is returned as null, the same as a missing child.
            if (child != null && !child.getTextContent().trim().equals("")) {
                result = child.getTextContent().trim();
            }
        }

        return result;
    }

    /**
     * Retrieves the media:group &lt;element&gt; from an mRSS &lt;item&gt; element
     * @param mRSSItem - mRSS &lt;item&gt; element in its DOM Node form
     * @return Element wrapping the media:group &lt;element&gt; or null if it doesn't exist
     */
    @Nullable
    public static Element getMediaGroupElement(Element mRSSItem) {
        if (mRSSItem == null) {
            return null;
        }
        // This cast assumes the first direct child named "media:group" is an element.
        Element mediaGroup = (Element) getNamedChild(mRSSItem, "media:group");
        return mediaGroup;
    }

    /**
     * Retrieves the trimmed value of an attribute from the first media:group descendant with the given name
     * that carries the attribute
     * @param mRSSItem - mRSS &lt;item&gt; element in its DOM Node form
     * @param childName - tag name of the media:group descendant
     * @param attrName - name of the attribute to read
     * @return the attribute value, or null if it doesn't exist or is blank
     */
    @Nullable
    public static String getMediaGroupNodeAttrText(Element mRSSItem, String childName, String attrName) {
        String result = null;
        if (mRSSItem != null) {
            Element mediaGroup = getMediaGroupElement(mRSSItem);
            if (mediaGroup == null) {
                return null;
            }
            // getElementsByTagName matches descendants at any depth in document order, not only
            // direct children of media:group.
            NodeList candidates = mediaGroup.getElementsByTagName(childName);
            for (int x = 0; x < candidates.getLength(); x++) {
                Node node = candidates.item(x);
                // check for attribute if it exists
                Node attribute = node.getAttributes().getNamedItem(attrName);
                if (attribute == null) {
                    continue;
                }
                if (!attribute.getTextContent().trim().equals("")) {
                    result = attribute.getTextContent().trim();
                }
                // The search stops at the first candidate that has the attribute. If that value is
                // blank, null is returned, even when a later candidate has a non-blank value.
                break;
            }
        }
        return result;
    }

    /**
     * Retrieves a media:group&gt;media:category attribute scheme="scheme" content
     * @param mRSSItem - mRSS &lt;item&gt; element in its DOM Node form
     * @param mediaGroupScheme - &gt;media:category scheme="scheme"
     * @return String text in &gt;media:category tag, or null
     */
    @Nullable
    public static String getMediaGroupCategoryByScheme(Element mRSSItem, String mediaGroupScheme) {
        String categoryText = null;
        if (mRSSItem != null) {
            Element mediaGroup = getMediaGroupElement(mRSSItem);
            if (mediaGroup != null) {
                NodeList candidates = mediaGroup.getElementsByTagName("media:category");
                for (int x = 0; x < candidates.getLength(); x++) {
                    Node node = candidates.item(x);
                    // check for scheme attribute value
                    String scheme;
                    Node attribute = node.getAttributes().getNamedItem("scheme");
                    // A category with no scheme attribute is treated as having the default mRSS
                    // category scheme.
                    if (attribute == null) {
                        // default scheme
                        scheme = "http://search.yahoo.com/mrss/category_schema";
                    } else {
                        scheme = attribute.getTextContent();
                    }
                    // Schemes are compared exactly, without trimming. The first category with a
                    // matching scheme ends the search, and if its text is blank the result is
                    // null.
                    if (mediaGroupScheme.equals(scheme)) {
                        if (!node.getTextContent().trim().equals("")) {
                            categoryText = node.getTextContent().trim();
                        }
                        break;
                    }
                }
            }
        }
        return categoryText;
    }
}
