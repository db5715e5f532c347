// Stand-in for ExoPlayer v1's ParserException: what the playlist and metadata parsers throw on bad input.
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
