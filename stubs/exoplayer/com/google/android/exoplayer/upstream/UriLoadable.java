// Stand-in for ExoPlayer v1's UriLoadable: loads a URI through a data source and parses it.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable<T> {

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private final String uri;
    private final UriDataSource dataSource;
    private final Parser<T> parser;

    public UriLoadable(String uri, UriDataSource dataSource, Parser<T> parser) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /** Loads and parses on the calling thread. */
    public T load() throws IOException {
        // load() returns the parsed result here; ExoPlayer v1's UriLoadable is a Loadable whose
        // load() returns nothing and whose result comes from getResult().
        dataSource.open(uri);
        try {
            return parser.parse(uri, new InputStream() {
                @Override
                public int read() throws IOException {
                    final byte[] one = new byte[1];
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return length == 0 ? 0 : dataSource.read(buffer, offset, length);
                }
            });
        } finally {
            dataSource.close();
        }
    }
}
