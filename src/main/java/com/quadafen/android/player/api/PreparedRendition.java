/*
 * A closeable rendition readied for playback that reports its prepared position in any time unit
 * and can start buffering.
 */
package com.quadafen.android.player.api;

import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.mgmt.SafeCloseable;

import java.util.concurrent.TimeUnit;

public interface PreparedRendition extends SafeCloseable {
    long getPreparedPosition(TimeUnit timeUnit);
    VMNRendition getRendition();
    void startBuffering();
}
