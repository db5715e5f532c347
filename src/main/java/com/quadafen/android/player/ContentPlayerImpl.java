/*
 * Plays a content item made of several clips by loading one clip's rendition at a time into a core
 * player, and turns the core player's per-rendition callbacks into content-level events for
 * registered delegates, with positions indexed by clip. setContent loads the clip at the requested
 * index. When a rendition completes, maybeAdvance runs on the control thread and changeToSegment
 * swaps in the next clip; seeks into another clip take the same path. After a rendition loads, a
 * preload controller fed with playhead updates calls maybePreloadContent, which prepares the next
 * clip's rendition on a background thread and hands it back to the control thread so
 * changeToSegment can reuse it.
 */
package com.quadafen.android.player;

import android.support.annotation.NonNull;

import com.quadafen.android.concurrent.LooperExecutor;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.android.player.model.PlayheadChangeType;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.rendition.BufferController;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.DelegateManager;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.RegisteringRepeater;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static com.quadafen.android.player.api.VMNVideoPlayer.PLAYER_ACTION_ERROR;
import static com.quadafen.android.player.model.PlayheadInterval.interval;
import static com.quadafen.util.PlayerException.Level.CRITICAL;
import static com.quadafen.util.Utils.requireArgument;
import static java.util.concurrent.Executors.newSingleThreadExecutor;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Plays a content item as a series of clips through the core player.
 * <p>Each clip switch replaces the rendition in the core player; positions reported to delegates
 * are indexed by clip within the content item.</p>
 */
public class ContentPlayerImpl implements ContentPlayer {
    private final String TAG = Utils.generateTagFor(this);

    /**
     * Single background thread behind signallingExecutor, used to prepare and start buffering the
     * next clip's rendition; it is shut down in close().
     */
    private final ExecutorService preloadThread = newSingleThreadExecutor();

    private final SignallingExecutor
            signallingExecutor = SignallingExecutors.signallingExecutor(preloadThread);

    /**
     * Maps each core player rendition callback back to its clip. It is filled in setContent and
     * cleared in unloadContent; if two clips have equal renditions, the later clip's entry
     * replaces the earlier one.
     */
    final Map<VMNRendition, VMNClip> clipsByRendition = new HashMap<>();

    final CorePlayer corePlayer;

    final LooperExecutor controlThread;

    private final BufferController<?> bufferController;

    final JavaPlayerContext playerContext;

    /**
     * Current playhead position as a segmented position.
     */
    PlayheadPosition currentPosition;

    /**
     * Index of the clip that is currently loaded.
     */
    int currentClipIndex;

    /**
     * True while a clip switch is in progress, so playheadChanged drops the Started and Stopped
     * events produced by swapping renditions.
     */
    boolean crossingSegment;

    @Owned @NonNull
    private final DelegateManager delegateManager = new DelegateManager();

    /**
     * Empty until the first rendition loads, then replaced on every renditionLoaded.
     */
    Optional<PreloadController> preloadController = Optional.empty();

    /**
     * Current content item, if any.
     */
    Optional<VMNContentItem> currentContentItem = Optional.empty();

    /**
     * Rendition for the clip after the current one, prepared from offset 0 by maybePreloadContent;
     * it is taken or discarded in changeToSegment and cleared in unloadContent.
     */
    @Owned @NonNull private Optional<PreparedRendition> preparedRenditionForNextClip = Optional.empty();

    public final CorePlayer.Delegate coreDelegate = new CorePlayer.DelegateBase() {

        @Override public void renditionEnded( final VMNRendition rendition, final boolean completed) {
            delegator.clipEnded(currentContentItem.get(),
                    clipsByRendition.get(rendition), completed);
            // TODO should check validity of rendition
            if ( completed) {
                // The advance is posted as a separate control-thread task rather than run inside
                // this callback.
                controlThread.submit( () -> maybeAdvance());
            }
        }

        @Override public void renditionLoaded( final VMNRendition rendition) {
            delegator.clipLoaded(currentContentItem.get(),
                    clipsByRendition.get(rendition));
            // A rendition without a known duration is given 0 seconds; the controller's trigger
            // calls maybePreloadContent.
            preloadController = Optional.of(playerContext.providePreloadController(
                    rendition.getDuration(TimeUnit.SECONDS).orElse(0L),TimeUnit.SECONDS, () -> maybePreloadContent()));
        }

        @Override public void renditionStarted( final VMNRendition rendition,
                                                final long startPosition, final TimeUnit unit) {
            // The start position is paired with currentClipIndex, so it is an offset within the
            // current clip, not within the whole item.
            delegator.clipStarted(currentContentItem.get(),
                    clipsByRendition.get(rendition),
                    PlayheadPosition.indexedPosition(
                            //TODO need to figure out when index has changed
                            currentClipIndex, startPosition, unit));
        }

        @Override public void renditionUnloaded( final VMNRendition rendition) {
            delegator.clipUnloaded(currentContentItem.get(),
                    clipsByRendition.get(rendition));
        }

        @Override public void playheadChanged( final PlayheadChangeType type,
                                               final VMNRendition rendition,
                                               final long previousPosition,
                                               final long nextPosition, final TimeUnit unit) {
            // Events are forwarded unless a clip switch is under way and the event is Started or
            // Stopped; for example, a Seeked event during a switch still goes through and updates
            // currentPosition.
            if ( !crossingSegment ||
                    (type != PlayheadChangeType.Started &&
                    type != PlayheadChangeType.Stopped)) {

                final PlayheadInterval
                        delta = interval( PlayheadPosition.indexedPosition(
                                currentClipIndex, previousPosition, unit),
                        PlayheadPosition.indexedPosition( currentClipIndex,
                                nextPosition, unit), type);
                currentPosition = delta.getTo();
                delegator.positionChanged(
                        currentContentItem.get(),delta);
            }
            // The preload controller is updated on every change, including filtered ones, with the
            // buffered percentage as a fraction, so 40 becomes 0.4.
            preloadController.with( pc ->
                    pc.setPlayerState(nextPosition, TimeUnit.MILLISECONDS,
                            corePlayer.getBufferedPercentage() / 100f));
        }

        @Override public void error( final PlayerException exception) {
            super.error(exception);
        }

    };

    private final RegisteringRepeater<Delegate> repeater = new RegisteringRepeater<>( Delegate.class);

    /**
     * Proxy whose calls are the content-level events; delegates are added to and removed from it
     * through repeater.
     */
    final Delegate delegator = repeater.get();

    public ContentPlayerImpl( final CorePlayer<?> corePlayer,
                              final LooperExecutor controlThread,
                              final BufferController<?> bufferController,
                              final JavaPlayerContext playerContext) {
        PLog.i( TAG, "Initializing content player");
        this.playerContext = playerContext;
        this.corePlayer = requireArgument("corePlayer", corePlayer);
        this.controlThread = requireArgument("controlThread", controlThread);
        this.bufferController = requireArgument("bufferController", bufferController);
        // Core player callbacks reach coreDelegate from here on; delegateManager is closed in
        // close().
        delegateManager.register(corePlayer, coreDelegate);
    }

    @Override public void setContent( final Optional<PreparedContentItem<?>> optPreparedContentItem) {
        controlThread.checkCurrent();
        // The previous item is unloaded first, so its ended and unloaded events come before any
        // event for the new item.
        if ( currentContentItem.isPresent()) {
            unloadContent();
        }
        if ( optPreparedContentItem.isPresent()) {
            final PreparedContentItem<?> preparedItem = optPreparedContentItem.get();
            PLog.i( TAG, "Loading prepared content item " + preparedItem);
            final PlayheadPosition requestedPosition = preparedItem.getSession().getPosition();
            // The prepared item must carry data; get() is called without checking.
            final PreparedContentItem.Data<?> data = preparedItem.getData().get();
            final VMNContentItem contentItem = data.getContentItem();
            delegator.beforeContentItem(preparedItem, data);
            currentContentItem = Optional.of(contentItem);
            for (final VMNClip clip : contentItem.getClips()) {
                final VMNRendition rendition = clip.getRendition();
                clipsByRendition.put( rendition, clip);
            }
            // switch to the requested segment index
            currentClipIndex = requestedPosition.asIndexed( contentItem).getIndex();
            currentPosition = requestedPosition;
            // Delegates receive loaded, started and beforeClip before the rendition is handed to
            // the core player, so they precede the core player's clip callbacks.
            delegator.contentItemLoaded( contentItem, requestedPosition);
            delegator.contentItemStarted( contentItem, requestedPosition);
            delegator.beforeClip(contentItem, data.getPreparedClip(),requestedPosition);
            corePlayer.setRendition(Optional.of(data.getPreparedRendition()));
        }
    }

    @Override public Optional<VMNContentItem> getContent() {
        return currentContentItem;
    }

    @Override public void setPlayWhenReady( final boolean playWhenReady) {
        corePlayer.setPlayWhenReady( playWhenReady);
    }

    @Override public boolean willPlayWhenReady() {
        return corePlayer.willPlayWhenReady();
    }

    /**
     * Requires a loaded item, otherwise nothing happens; any RuntimeException while converting or
     * moving is rethrown as a critical PlayerException.
     */
    @Override public void setPosition( final PlayheadPosition position) {
        controlThread.checkCurrent();
        currentContentItem.with( contentItem -> {
            PLog.i( TAG, "Setting position to " + position);
            try {
                final PlayheadPosition.Indexed indexed = position.asIndexed( contentItem);
                final int targetClipIndex = indexed.getIndex();
                final long targetPosition = indexed.getOffset( MILLISECONDS);
                // For example, with current index 0 and a target of index 2 at 5000 ms, this calls
                // changeToSegment with index 2, offset 5000 and seeking true.
                if ( targetClipIndex == currentClipIndex) {
                    corePlayer.setPosition(targetPosition, MILLISECONDS);
                } else {
                    changeToSegment( contentItem, targetClipIndex, targetPosition, true);
                }
            } catch ( final RuntimeException e) {
                throw PlayerException.make( PLAYER_ACTION_ERROR, e)
                        .addMessage( "Failed to set playhead position")
                        .setLevel( CRITICAL);
            }
        });
    }

    /**
     * Set when the last clip ends, so unloadContent does not report contentItemEnded again with
     * false.
     */
    private boolean completed;

    final void maybeAdvance() {
        controlThread.checkCurrent();
        final VMNContentItem contentItem = currentContentItem.get(); // should be satisfied
        // With three clips, ends of clips 0 and 1 advance; the end of clip 2 ends the item.
        if ( currentClipIndex < contentItem.getClips().size() - 1) {
            PLog.d( TAG, "Advancing to next segment");
            // there is no unloadClip outside of unloadContent
            crossingSegment = true;
            changeToSegment( contentItem, currentClipIndex + 1, 0, false);
        } else {
            completed = true;
            delegator.contentItemEnded( currentContentItem.get(), true);
        }
    }

    private void changeToSegment( final VMNContentItem contentItem,
                                  final int targetClipIndex,
                                  final long targetPosition, final boolean seeking ) {
        // Captured before any state changes so the Seeked interval runs from the old position.
        final PlayheadPosition oldPosition = getPosition();
        // The item-level target is the start of the target clip plus the offset, for example clip
        // start plus 5000 ms.
        final PlayheadPosition nextPosition = contentItem.getClipStartPosition(targetClipIndex)
                .add(targetPosition, MILLISECONDS);
        delegator.beforeSeek( oldPosition);
        crossingSegment = true;
        currentPosition = nextPosition;
        // The old rendition is removed while crossingSegment is set and before currentClipIndex
        // changes.
        corePlayer.setRendition(Optional.empty());
        currentClipIndex = targetClipIndex;
        final VMNClip nextClip = contentItem.getClip( currentClipIndex);
        delegator.beforeClip(contentItem, nextClip, nextPosition);
        // Only seeks report a Seeked interval; a natural advance reports nothing here.
        if ( seeking) {
            final PlayheadChangeType changeType = PlayheadChangeType.Seeked;
            final PlayheadInterval
                    delta = interval( oldPosition, nextPosition, changeType);
            delegator.positionChanged(contentItem, delta);
        }
        // account for possible pre-loading, which is for the next clip from its start
        final Optional<PreparedRendition> preloaded = preparedRenditionForNextClip;
        // Preload state is reset so the new current clip can trigger preloading of its own
        // successor.
        preLoadingTriggered = false;
        preparedRenditionForNextClip = Optional.empty();
        // The preloaded rendition is reused only when starting at offset 0 on the same rendition;
        // a seek to 3000 ms into the next clip discards it and prepares a fresh one at that
        // offset.
        preloaded.filter(p -> targetPosition == 0 && p.getRendition().equals(nextClip.getRendition()))
                .with(p -> corePlayer.setRendition(preloaded))
                .orElseDo( () -> corePlayer.setRendition(Optional.of(bufferController.prepare(
                        nextClip.getRendition(),
                targetPosition, MILLISECONDS))) );
        // Cleared only after the new rendition is handed over, so its Started and Stopped events
        // are also filtered.
        crossingSegment = false;
    }

    @Override public PlayheadPosition getPosition() {
        return currentPosition;
    }

    /**
     * Does nothing without a loaded item; clears the rendition, reports the end (unless already
     * reported), resets the position, then drops all per-item state.
     */
    private void unloadContent() {
        if ( currentContentItem.isPresent()) {
            final VMNContentItem contentItem = currentContentItem.get();
            PLog.i( TAG, "Unloading content item " + contentItem);
            corePlayer.setRendition(Optional.empty());
            if ( ! completed) {
                delegator.contentItemEnded( currentContentItem.get(), false);
            }
            currentPosition = PlayheadPosition.ZERO;
            delegator.contentItemUnloaded( contentItem);
            currentContentItem = Optional.empty();
            clipsByRendition.clear();
            completed = false;
            preLoadingTriggered = false;
            preparedRenditionForNextClip = Optional.empty();
        }
    }

    /**
     * Allows at most one preload per current clip; reset on each clip change and on unload.
     */
    private boolean preLoadingTriggered;

    final void maybePreloadContent() {
        final VMNContentItem contentItem = currentContentItem.get(); // should be satisfied
        // The last clip has no successor, so nothing is preloaded for it.
        if ( !preLoadingTriggered && currentClipIndex < contentItem.getClips().size() - 1) {
            preLoadingTriggered = true;
            final VMNClip clipAhead = contentItem.getClip(currentClipIndex + 1);
            // Preparing and starting buffering run on the preload thread, and only the resulting
            // reference is passed back through the control thread.
            signallingExecutor.submit(() -> {
                final PreparedRendition preparedAhead
                        = bufferController.prepare(clipAhead.getRendition(), 0, MILLISECONDS);
                preparedAhead.startBuffering();
                // the fields belong to the control thread
                controlThread.submit(() -> preparedRenditionForNextClip = Optional.of(preparedAhead));
                PLog.v(TAG, "Pre-loading for next clip started");
            });
        }
    }

    @Override public void registerDelegate(final Delegate delegate) {
        repeater.registerDelegate(delegate);
    }

    @Override public void unregisterDelegate(final Delegate delegate) {
        repeater.unregisterDelegate( delegate);
    }

    /**
     * Unloads first so delegates still receive the end and unload events, then closes the core
     * player registration and stops the preload thread.
     */
    @Override public void close() {
        unloadContent();
        delegateManager.close();
        preloadThread.shutdown();
    }

}
