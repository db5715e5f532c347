package com.quadafen.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Appends url-encoded query parameters to a base url, which may already have a query.
 */
public class URIBuilder {

    private final StringBuilder uri;

    public URIBuilder(String base) {
        this.uri = new StringBuilder(base);
    }

    public URIBuilder param(String name, String value) {
        char last = uri.length() == 0 ? 0 : uri.charAt(uri.length() - 1);
        if (last != '?' && last != '&') {
            uri.append(uri.indexOf("?") < 0 ? '?' : '&');
        }
        uri.append(encode(name)).append('=').append(encode(value));
        return this;
    }

    // unchecked: a bad url throws IllegalArgumentException
    public URI build() {
        return URI.create(uri.toString());
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 is always there
        }
    }
}
