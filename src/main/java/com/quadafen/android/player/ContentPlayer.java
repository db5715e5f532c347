package com.quadafen.android.player;

import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.functional.Optional;
import com.quadafen.mgmt.Delegator;

/**
 * Delegates receive the lifecycle of one item. It runs beforeContentItem, contentItemLoaded and
 * contentItemStarted, then per-clip events, then clipEnded and contentItemEnded, and finally
 * clipUnloaded for each clip and contentItemUnloaded.
 */
public interface ContentPlayer extends Delegator<ContentPlayer.Delegate> {

    /**
     * Provides a read-only view of the current content item.  Updates for this delegate are delivered when the item
     * is loaded and unloaded, including when the player moves between clips within the item.
     */
    public static interface Delegate {
        /**
         * Delivered on the control thread before a new content item is loaded.  At the time of this method call,
         * no content is loaded.  The beforeClip method will be called immediately after for the current clip
         * within the item
         * @param contentItem                  new content item
         * @param data                         item data
         */
        void beforeContentItem(PreparedContentItem contentItem, PreparedContentItem.Data data);

        /**
         * Called after the beforeContentItem call but before any prerolls, pauses, etc. are played for the item.  The
         * clip has been loaded but playback has not started.
         * @param contentItem                  new content item
         * @param startPosition                starting playhead position for the current clip
         */
        void contentItemLoaded(VMNContentItem contentItem, PlayheadPosition startPosition);

        /**
         * Called when the item begins playing, after prerolls.
         * @param contentItem                   item that started
         * @param startPosition                 position in the currently displayed clip at the start
         */
        void contentItemStarted(VMNContentItem contentItem, PlayheadPosition startPosition);

        /**
         * Called before the content moves into a new clip.
         * @param contentItem                 item in which the first clip begins
         * @param clip                        new clip that is coming
         * @param position                    where in the stream the new clip is beginning; delta is 0 and in the new clip
         */
        void beforeClip(VMNContentItem contentItem, VMNClip clip, PlayheadPosition position);

        /**
         * Called when a seek is issued, before it is translated to other clips
         * or other content.  This can be used to issue target position queries
         * prior to actually seeking.
         * @param position                    new position
         */
        void beforeSeek(PlayheadPosition position);

        void clipLoaded(VMNContentItem contentItem, VMNClip clip);

        /**
         * Called when a new clip starts playing.  The delta field of the position parameter indicates how far
         * into the previous clip the playhead had progressed when it reached the end of the previous clip.  Clients
         * calculating locations within the item can compare the toExclusive field of this interval agains the
         * toInclusive field of the position parameter to the last positionChanged call.  If they do not match, then
         * the intervening amount must be added to the playhead position.
         * @param clip                        clip that has started
         * @param contentItem                 item containing the clip
         * @param position                    site within the clip where playback is starting
         */
        public void clipStarted(VMNContentItem contentItem, VMNClip clip, PlayheadPosition position);

        /**
         * Called when a contiguous block of time in the current playhead position is completed.  This can happen
         * due to a seek, when transitioning between clips, when playback completes, or when playback stops due
         * to a player error.
         * @param contentItem                 clip that has changed position
         * @param range                       the continuous range of time that the playhead hit before something
         *                                    interrupted its forward progress.
         */
        void positionChanged(VMNContentItem contentItem, PlayheadInterval range);

        /**
         * Called when a new clip is ending; will be followed by clipStart if a new clip is starting or
         * contentItemEnded if there is none.
         * @param contentItem                  item that has ended
         * @param clip                         clip that has ended
         * @param completed                    true if the clip ended normally; false if ending due to a new selection
         */
        void clipEnded(VMNContentItem contentItem, VMNClip clip, boolean completed);

        /**
         * Called for each clip as the item is unloaded.  It will be followed by contentItemUnloaded.
         * @param contentItem                  item containing the clip
         * @param clip                         newly unloaded clip
         */
        void clipUnloaded(VMNContentItem contentItem, VMNClip clip);

        /**
         * Called when the current clip within the content item ends.  This will only be called when interrupted
         * (set back to null) or when there are no clips left (set to {@link com.quadafen.functional.Optional#empty}).
         * There will always be a clipEnded call before this one.
         * @param contentItem                  the current clip
         * @param completed                    true if the clip ended normally; false if ending due to a new selection
         */
        void contentItemEnded(VMNContentItem contentItem, boolean completed);

        /**
         * Called each time a new content item is unloaded.  This always follows clipEnded and contentItemEnded
         * call
         * @param contentItem                  previous content item
         */
        void contentItemUnloaded(VMNContentItem contentItem);
    }

    /**
     * Every method is a no-op, so a delegate can extend this and override only the events it
     * handles.
     */
    public static class DelegateBase implements Delegate {
        @Override
        public void beforeContentItem(PreparedContentItem contentItem, PreparedContentItem.Data data) { }

        @Override
        public void contentItemLoaded(VMNContentItem contentItem, PlayheadPosition startPosition) {}

        @Override
        public void contentItemStarted(VMNContentItem contentItem, PlayheadPosition startPosition) {}

        @Override
        public void beforeClip(VMNContentItem contentItem, VMNClip clip, PlayheadPosition position) { }

        @Override
        public void beforeSeek(PlayheadPosition position) { }

        @Override
        public void clipLoaded(VMNContentItem contentItem, VMNClip clip) {}

        @Override
        public void clipStarted(VMNContentItem contentItem, VMNClip clip, PlayheadPosition position) { }

        @Override
        public void positionChanged(VMNContentItem contentItem, PlayheadInterval range) { }

        @Override
        public void clipEnded(VMNContentItem contentItem, VMNClip clip, boolean completed) { }

        @Override
        public void clipUnloaded(VMNContentItem contentItem, VMNClip clip) {}

        @Override
        public void contentItemEnded(VMNContentItem contentItem, boolean completed) { }

        @Override
        public void contentItemUnloaded(VMNContentItem contentItem) {}
    }

    /**
     * This sets whether playback proceeds once content is ready. willPlayWhenReady reports the
     * requested state, which may differ from whether playback is actually running.
     */
    void setPlayWhenReady(boolean playState);

    void setContent(Optional<PreparedContentItem<?>> nextItem);

    boolean willPlayWhenReady();

    PlayheadPosition getPosition();

    /**
     * Delegates are told of a seek through beforeSeek before it is resolved into another clip or
     * item.
     */
    void setPosition(PlayheadPosition position);

    /**
     * Empty when no content item is loaded.
     */
    Optional<VMNContentItem> getContent();

}
