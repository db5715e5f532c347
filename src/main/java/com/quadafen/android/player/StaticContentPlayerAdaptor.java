/*
 * Turns content-player lifecycle callbacks into player delegate notifications, plugin-manager
 * hooks, loading-state tokens and instrumentation milestones. Every callback forwards to the
 * delegate from playerImpl's delegator. Loading tokens are pushed on clip start and on stall, and
 * popped on clip end, on unstall and on item end. The first clip this adaptor sees records the
 * play-request milestone, and each clip start records the first-frame milestone and closes its
 * session. An item that ends at its end makes the player advance.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.instrumentation.InstrumentationService;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;

import java.util.concurrent.atomic.AtomicBoolean;

class StaticContentPlayerAdaptor extends ContentPlayer.DelegateBase {
    final LoadingManager loadingManager;
    final InstrumentationService instrumentationService;
    final VMNVideoPlayerImpl playerImpl;
    final ContentPlayer contentPlayer;
    /**
     * Set once by compareAndSet and never reset, so the play-request milestone is recorded for one
     * clip per adaptor.
     */
    private AtomicBoolean hasStartedFirstClip = new AtomicBoolean(false);

    StaticContentPlayerAdaptor(VMNVideoPlayerImpl playerImpl, InstrumentationService instrumentationService, LoadingManager loadingManager, ContentPlayer contentPlayer) {
        this.playerImpl = playerImpl;
        this.instrumentationService = instrumentationService;
        this.loadingManager = loadingManager;
        this.contentPlayer = contentPlayer;
    }

    @Override
    public void beforeContentItem(PreparedContentItem contentItem, PreparedContentItem.Data data) {
        playerImpl.pluginManager.beforeContent(contentItem, data);
    }

    @Override
    public void contentItemLoaded(VMNContentItem item, PlayheadPosition startPosition) {
        // Clears the end flag so a newly loaded item is not treated as ended until
        // contentItemEnded sets it again.
        playerImpl.currentContentItemEnded = false;
        playerImpl.delegator.get().didLoadContentItem(item);
    }

    @Override
    public void contentItemStarted(VMNContentItem contentItem, PlayheadPosition startPosition) {
        playerImpl.delegator.get().didStartContentItem(contentItem);
    }

    @Override
    public void beforeClip(VMNContentItem contentItem, VMNClip clip, PlayheadPosition startPosition) {
        // compareAndSet lets only one caller win, even if clips begin on several threads at once.
        if (hasStartedFirstClip.compareAndSet(false, true)) {
            instrumentationService.sessionFor(contentItem).with(instrSession -> handleBeforeClip(instrSession));
        }

        playerImpl.pluginManager.beforeClip(contentItem, clip);
    }

    @Override
    public void clipStarted(VMNContentItem contentItem, VMNClip clip, PlayheadPosition startPosition) {
        instrumentationService.sessionFor(contentItem).with(instrSession -> handleClipStarted(instrSession));
        // This ACTIVE state stays under the clip-started token until clipEnded pops it.
        loadingManager.push(LoadingManager.State.ACTIVE, VMNVideoPlayerImpl.TOKEN_CLIP_STARTED);
        playerImpl.delegator.get().didStartClip(contentItem, clip);
    }

    @Override
    public void positionChanged(VMNContentItem contentItem, PlayheadInterval delta) {
        // Interval types not listed here send no notification.
        switch (delta.getType()) {
            case Started:
                playerImpl.delegator.get().didPlay(delta.getTo());
                break;
            case Stopped:
                playerImpl.delegator.get().didStop(delta.getTo());
                break;
            case Stalled:
                // BUSY stays pushed under the stall token until an Unstalled interval pops it.
                loadingManager.push(LoadingManager.State.BUSY, VMNVideoPlayerImpl.TOKEN_STALLED);
                playerImpl.delegator.get().didStall(delta.getTo());
                break;
            case Unstalled:
                loadingManager.pop(VMNVideoPlayerImpl.TOKEN_STALLED);
                playerImpl.delegator.get().didEndStall(delta.getTo());
                break;
            case Seeked:
                playerImpl.delegator.get().didSeek(delta);
                break;
            case Advanced:
                playerImpl.delegator.get().didProgress(delta);
                break;
        }
    }

    @Override
    public void clipEnded(VMNContentItem contentItem, VMNClip clip, boolean isAtEnd) {
        loadingManager.pop(VMNVideoPlayerImpl.TOKEN_CLIP_STARTED);
        // The playhead is made absolute against this item so it can be compared with the clip's
        // end position.
        PlayheadPosition.Absolute position = contentPlayer.getPosition().asAbsolute(contentItem);
        // The clip counts as completed when the playhead reached its end position, or when that end is unknown
        playerImpl.delegator.get().didEndClip(contentItem, clip, contentItem.getClipEndPosition(clip).transform(pos -> handleClipEnded(position, pos)).orElse(true));
    }

    @Override
    public void contentItemEnded(VMNContentItem contentItem, boolean isAtEnd) {
        playerImpl.delegator.get().didEndContentItem(contentItem, isAtEnd);
        loadingManager.pop(VMNVideoPlayerImpl.TOKEN_ENQUEUE);
        // Stores whether the item played to its end, which contentItemLoaded clears for the next
        // item.
        playerImpl.currentContentItemEnded = isAtEnd;
        // Only an item that reached its end advances the queue; an interrupted item does not.
        if(isAtEnd) {
            playerImpl.advance();
        }
    }

    @Override
    public void contentItemUnloaded(VMNContentItem contentItem) {
        playerImpl.delegator.get().didUnloadContentItem(contentItem);
    }

    static void handleBeforeClip(InstrumentationSession instrSession) {
        instrSession.milestoneReached(VMNVideoPlayerImpl.PlayerReceivedPlayRequest);
    }

    static void handleClipStarted(InstrumentationSession instrSession) {
        instrSession.milestoneReached(VMNVideoPlayerImpl.PlayerPlayedFirstFrameOfVideo);
        instrSession.close();
    }

    /**
     * True when the playhead is at or past the clip end, e.g. a playhead equal to the end gives
     * compareTo 0, so completed; one before it gives a negative result, so not completed.
     */
    static Boolean handleClipEnded(PlayheadPosition.Absolute position, PlayheadPosition.Absolute pos) {
        return position.compareTo(pos) >= 0;
    }
}
