// Stand-in for ExoPlayer v1's MetadataParser: turns a metadata sample into an object of type T.
package com.google.android.exoplayer.metadata;

import com.google.android.exoplayer.ParserException;

public interface MetadataParser<T> {

    boolean canParse(String mimeType);

    T parse(byte[] data, int size) throws ParserException;
}
