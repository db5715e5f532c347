/*
 * Gives each delegate callback defined here an empty body, so a listener can subclass it and
 * override only the player events it handles. The class is concrete, not abstract, so a plain
 * instance also works as a listener that ignores every event.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.api.VMNPlayerDelegate;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.util.PlayerException;

public class VMNPlayerDelegateBase implements VMNPlayerDelegate {
    public void didLoadContentItem(VMNContentItem contentItem) {
    }

    public void didUnloadContentItem(VMNContentItem contentItem) {
    }

    public void didStartContentItem(VMNContentItem contentItem) {
    }

    public void didEndContentItem(VMNContentItem contentItem, boolean completed) {
    }

    public void didBeginAds(VMNContentItem contentItem, String adType) {
    }

    public void didEndAds(VMNContentItem contentItem, String adType, boolean completed) {
    }

    public void didBeginAdInstance(VMNContentItem contentItem, String adType, String adInstance) {
    }

    public void didEndAdInstance(VMNContentItem contentItem, String adType, String adInstance, boolean completed) {
    }

    /**
     * This and the next two ad callbacks take only a numeric id, not a content item and ad type,
     * so an override gets no item context with them.
     */
    public void didProgressAd(long id, long playhead) {
    }

    public void didPlayAd(long id) {
    }

    public void didStopAd(long id) {
    }

    public void didStartClip(VMNContentItem contentItem, VMNClip clip) {
    }

    public void didEndClip(VMNContentItem contentItem, VMNClip clip, boolean completed) {
    }

    public void didStall(PlayheadPosition currentPosition) {
    }

    public void didEndStall(PlayheadPosition currentPosition) {
    }

    public void didPlay(PlayheadPosition currentPosition) {
    }

    public void didStop(PlayheadPosition currentPosition) {
    }

    /**
     * willSeek and didSeek take a PlayheadInterval, while the stall, play and stop callbacks take
     * a single position.
     */
    public void willSeek(PlayheadInterval interval) {
    }

    public void didSeek(PlayheadInterval interval) {
    }

    public void didProgress(PlayheadInterval interval) {
    }

    /**
     * Tag data arrives as a raw byte array alongside a class string, and this base neither reads
     * nor keeps it.
     */
    public void didSeeTemporalTag(PlayheadPosition playheadPosition, String temporalTagClass, byte[] temporalTagData) {
    }

    public void didEncounterError(PlayerException exception) {
    }
}
