/*
 * Tracks which of one clip's overlays are active at the current playhead and reports changes to a
 * handler. The constructor takes the overlays from the clip, then registers a core player delegate
 * whose playhead callback adds each overlay whose time window holds the new position to a
 * signalling set and removes the rest. The handler is attached to that set, so it receives changes
 * as lists of operations. Closing the binding empties the set and drops the delegate registration.
 */
package com.quadafen.android.player.overlays;

import android.support.annotation.NonNull;

import com.quadafen.android.player.CorePlayer;
import com.quadafen.android.player.model.PlayheadChangeType;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNClipOverlay;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.concurrent.SignallingCollection;
import com.quadafen.concurrent.SignallingCollections;
import com.quadafen.functional.Consumer;
import com.quadafen.mgmt.DelegateManager;
import com.quadafen.mgmt.Delegator;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.SafeCloseable;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class MediagenOverlayClipBinding implements SafeCloseable {
    /**
     * Receives the lists of add and remove operations produced by activeOverlays.
     */
    @NonNull private final Consumer<List<SignallingCollection.Operation<VMNClipOverlay>>> overlayChangeHandler;
    @Owned @NonNull final DelegateManager delegateManager;
    @NonNull final Set<VMNClipOverlay> overlays;
    /**
     * Starts empty, so no overlay counts as active until the first playhead change.
     */
    @Owned @NonNull final SignallingCollections.SignallingSet<VMNClipOverlay> activeOverlays =
            SignallingCollections.signallingSet(Collections.<VMNClipOverlay>emptySet());

    MediagenOverlayClipBinding(final Delegator<CorePlayer.Delegate> corePlayerDelegator,
                               final VMNClip clip,
                               final Consumer<List<SignallingCollection.Operation<VMNClipOverlay>>> overlayChangeHandler) {
        this.delegateManager = new DelegateManager();
        this.overlayChangeHandler = overlayChangeHandler;

        this.overlays = clip.getOverlays();

        delegateManager.register(corePlayerDelegator, new CorePlayer.DelegateBase() {
            @Override
            public void playheadChanged(final PlayheadChangeType type, final VMNRendition rendition, final long previousPosition, final long nextPosition, final TimeUnit timeUnit) {
                // Every overlay is re-checked on each change, so a jump or seek in either
                // direction ends with the set matching the new position.
                for (final VMNClipOverlay overlay : overlays) {
                    if (isOverlayActiveAtTime(overlay, nextPosition)) {
                        activeOverlays.add(overlay);
                    } else {
                        activeOverlays.remove(overlay);
                    }
                }
            }
        });

        // Attaches the handler to the set, so later adds, removes and clears reach it as operation
        // lists.
        activeOverlays.notify(overlayChangeHandler);
    }

    /**
     * The window is half-open: with a start of 1000 and an end of 5000, position 1000 is active
     * and position 5000 is not.
     */
    private boolean isOverlayActiveAtTime(VMNClipOverlay overlay, long timePosition) {
        final long startTime = overlay.getStartTime(TimeUnit.MILLISECONDS);
        final long endTime  = overlay.getEndTime(TimeUnit.MILLISECONDS);

        return timePosition >= startTime && timePosition < endTime;
    }

    @Override
    public void close() {
        // The set is cleared before the delegate is released, so the handler can see every overlay
        // that was active leave the set.
        activeOverlays.clear();
        delegateManager.close();
    }
}
