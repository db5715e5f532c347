/*
 * Control surface of the video player, extending Delegator over VMNPlayerDelegate: it sets whether
 * playback starts once ready, reads and moves the playhead, enqueues prepared items, advances or
 * clears the queue, and reports the current item, queued items and session state, with an error
 * code for commands that fail.
 */
package com.quadafen.android.player.api;

import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Optional;
import com.quadafen.mgmt.Delegator;
import com.quadafen.util.ErrorCode;

import java.util.List;

public interface VMNVideoPlayer extends Delegator<VMNPlayerDelegate> {
    void setPlayWhenReady(boolean go);
    boolean willPlayWhenReady();
    void setPosition(PlayheadPosition position);
    PlayheadPosition getPosition();
    void advance();
    void enqueue(PreparedContentItem<?> item);
    Optional<VMNContentItem> getCurrentContentItem();
    List<PreparedContentItem<?>> getQueuedItems();
    Optional<VMNContentSession> getPlaybackState();
    void clear();

    ErrorCode PLAYER_ACTION_ERROR =
            new ErrorCode("PLAYER_ACTION_ERROR", "Failed to process player command");
}
