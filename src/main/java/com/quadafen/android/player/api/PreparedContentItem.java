/*
 * A closeable content item readied for playback, paired with its content session, whose data
 * (content item, prepared rendition and prepared clip) arrives through a signalling future.
 */
package com.quadafen.android.player.api;

import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.mgmt.SafeCloseable;

public interface PreparedContentItem<T extends PreparedRendition> extends SafeCloseable {
    SignallingFuture<Data<T>> getData();

    VMNContentSession getSession();

    interface Data<T extends PreparedRendition> {
        VMNContentItem getContentItem();

        T getPreparedRendition();

        VMNClip getPreparedClip();
    }
}
