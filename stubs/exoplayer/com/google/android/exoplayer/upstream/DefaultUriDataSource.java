// Stand-in for ExoPlayer v1's DefaultUriDataSource, written from this project's calls.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a URL through {@link URLConnection} (HTTP with the given user agent), telling the listener about the start,
 * the bytes and the end of each transfer.
 */
public class DefaultUriDataSource implements UriDataSource {

    private final TransferListener listener;
    private final String userAgent;
    private URLConnection connection;
    private InputStream stream;

    /** The context would serve asset and content URIs; this stand-in reads URLs only. */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public long open(String uri) throws IOException {
        connection = new URL(uri).openConnection();
        if (connection instanceof HttpURLConnection) {
            final HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestProperty("User-Agent", userAgent);
            final int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                http.disconnect();
                connection = null;
                throw new IOException("Response code " + code + " for " + uri);
            }
        }
        stream = connection.getInputStream();
        if (listener != null) {
            listener.onTransferStart();
        }
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        final int read = stream.read(buffer, offset, readLength);
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } finally {
            stream = null;
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            connection = null;
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }
}
