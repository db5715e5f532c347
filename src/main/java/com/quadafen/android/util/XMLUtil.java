/*
 * Parses an XML string into a DOM Document, returning null for empty input and wrapping any
 * failure in a checked exception.
 */
package com.quadafen.android.util;

import com.quadafen.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {

    protected static final String TAG = XMLUtil.class.getSimpleName();

    private XMLUtil() {
        // prevents instantiation.
    }

    public static Document parseXML(String responseXML) throws XMLUtilException {

        // Empty input gives null rather than an exception, so callers must check the result.
        if (Strings.isEmpty(responseXML)) {
            return null;
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // never resolve external entities
            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            db.newDocument();
            return db.parse(new ByteArrayInputStream(responseXML.getBytes("UTF-8")));
        } catch (Exception e) {
            // Parser configuration, I/O and parse errors all surface as one checked type, carrying
            // the original message and cause.
            throw new XMLUtilException(e.getMessage(), e);
        }
    }

    /**
     * Checked, so every caller of parseXML has to handle or declare a parse failure.
     */
    public static class XMLUtilException extends Exception {
        public XMLUtilException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
