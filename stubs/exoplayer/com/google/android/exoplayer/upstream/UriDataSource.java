// Stand-in for ExoPlayer v1's UriDataSource, written from this project's calls.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/** Reads the data at a URI. One open at a time. */
public interface UriDataSource {

    /** @return the length of the data, or -1 when unknown */
    long open(String uri) throws IOException;

    /** @return the number of bytes read, or -1 at the end */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
