/*
 * Creates one aggregator session per playback from the user session id and a future that later
 * delivers the content item.
 */
package com.quadafen.android.player.instrumentation;

import android.support.annotation.NonNull;

import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.concurrent.SignallingFuture;

import java.util.UUID;

public interface InstrumentationAggregatorSessionFactory
{
	InstrumentationAggregatorSession newSession(@NonNull UUID userSessionId, @NonNull SignallingFuture<VMNContentItem> contentItem);
}
