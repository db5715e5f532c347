/*
 * Callbacks through which the player reports events: content items loading, unloading, starting
 * and ending, clips starting and ending with a completed flag, playhead changes (play, stop,
 * stall, end of stall, seek, progress), ad playback and ad breaks with their categories and
 * instance ids, errors, and temporal tags carrying a key and raw bytes.
 */
package com.quadafen.android.player.api;

import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

public interface VMNPlayerDelegate {
    void willSeek(PlayheadInterval intvl);
    void didLoadContentItem(VMNContentItem contentItem);
    void didUnloadContentItem(VMNContentItem contentItem);
    void didStartContentItem(VMNContentItem contentItem);
    void didEndContentItem(VMNContentItem contentItem, boolean completed);
    void didStartClip(VMNContentItem contentItem, VMNClip clip);
    void didEndClip(VMNContentItem contentItem, VMNClip clip, boolean completed);
    void didPlay(PlayheadPosition position);
    void didStop(PlayheadPosition position);
    void didStall(PlayheadPosition position);
    void didEndStall(PlayheadPosition position);
    void didSeek(PlayheadInterval intvl);
    void didProgress(PlayheadInterval intvl);
    void didPlayAd(long id);
    void didStopAd(long id);
    void didProgressAd(long id, long playhead);
    void didEncounterError(PlayerException exception);
    void didBeginAds(VMNContentItem contentItem, String categories);
    void didEndAds(VMNContentItem contentItem, String categories, boolean completed);
    void didBeginAdInstance(VMNContentItem contentItem, String categories, String instanceId);
    void didEndAdInstance(VMNContentItem contentItem, String categories, String instanceId, boolean completed);
    void didSeeTemporalTag(PlayheadPosition position, String key, byte[] data);

    /**
     * A proxy of this interface made by Utils with an empty invocation handler, for places that
     * need a delegate but want no callbacks.
     */
    VMNPlayerDelegate
            TRIVIAL = Utils.simpleProxy(VMNPlayerDelegate.class, Utils.emptyInvocationHandler());
}
