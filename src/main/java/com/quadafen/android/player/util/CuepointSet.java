/*
 * Runs callbacks whose predicates match a playhead interval, driven by position changes on a
 * player's content player. The Builder collects predicate and callback pairs. setVideoPlayer hooks
 * a delegate whose positionChanged passes each delta to invokeCuepoints. close hands teardown to a
 * ReflectiveCloser built over this object.
 */
package com.quadafen.android.player.util;

import android.support.annotation.NonNull;

import com.quadafen.android.player.ContentPlayer;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.api.VMNVideoPlayer;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.functional.Consumer;
import com.quadafen.functional.Optional;
import com.quadafen.functional.Predicate;
import com.quadafen.mgmt.DelegateManager;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.ReflectiveCloser;
import com.quadafen.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * CuepointSet monitors the content player of a VMNVideoPlayer and calls callbacks when their predicates evaluate to true for a playhead interval.
 */
public class CuepointSet {
    private final String TAG = Utils.generateTagFor(this);
    @NonNull
    private final ReflectiveCloser disposer = new ReflectiveCloser(this);

    @NonNull
    private Optional<VMNVideoPlayerImpl> player = Optional.empty();

    @Owned
    @NonNull
    private final DelegateManager delegateManager = new DelegateManager();

    /**
     * Keys are predicates over a playhead interval and values are the callbacks to run when they
     * match. This is the builder's own map, not a copy, so entries added to the builder after
     * build also appear here.
     */
    @Owned
    @NonNull
    private final Map<Predicate<PlayheadInterval>, Consumer<PlayheadInterval>> cuepoints;

    private CuepointSet(final Builder builder) {
        cuepoints = builder.cuepoints;
    }

    public void setVideoPlayer(@NonNull final Optional<? extends VMNVideoPlayer> newVideoPlayer) {
        // Unregistering from the previous content player before replacing it keeps the old player
        // from continuing to fire cuepoints.
        this.player.with((p) -> delegateManager.unregister(p.getContentPlayer()));
        this.player = (Optional<VMNVideoPlayerImpl>) newVideoPlayer;
        this.player.with((p) -> delegateManager.register(
                p.getContentPlayer(),
                new ContentPlayer.DelegateBase() {
                    @Override
                    public void positionChanged(
                            final VMNContentItem contentItem,
                            final PlayheadInterval delta) {
                        invokeCuepoints(delta);
                    }
                })
        );
    }

    /**
     * Every predicate is tested against the same interval and each match runs its callback, so one
     * position change can fire several cuepoints. HashMap iteration gives no fixed order among
     * them.
     */
    private void invokeCuepoints(final PlayheadInterval interval) {
        for (Map.Entry<Predicate<PlayheadInterval>, Consumer<PlayheadInterval>> entry : cuepoints.entrySet()) {
            if (entry.getKey().test(interval)) {
                entry.getValue().accept(interval);
            }
        }
    }

    public void close() {
        disposer.close();
    }

    /*** **********************************************************************
     * Builder Class
     * ********************************************************************* */

    public static class Builder {
        private Map<Predicate<PlayheadInterval>, Consumer<PlayheadInterval>> cuepoints = new HashMap<>();

        public Builder addCuePoint(
                final Predicate<PlayheadInterval> predicate,
                final Consumer<PlayheadInterval> callback) {
            // A predicate equal to an earlier one replaces that entry's callback.
            cuepoints.put(predicate, callback);
            return this;
        }

        public CuepointSet build() {
            return new CuepointSet(this);
        }
    }
}
