/*
 * Connects one video player to overlay display for the overlay plugin. On each clip start it
 * builds a clip binding that tracks active overlays, and it sends that binding's change lists to
 * the presenter, if a view has been set. It also keeps a per-overlay cache of bitmap futures that
 * are loaded on the background executor. The cache is emptied when a content item ends. Presenters
 * are made from the view passed to setView.
 */
package com.quadafen.android.player.overlays;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.View;

import com.quadafen.android.R;
import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.ContentPlayer;
import com.quadafen.android.player.VMNPlayerPluginBase;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNClipOverlay;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.util.AndroidUtil;
import com.quadafen.concurrent.SignallingCollection;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Consumer;
import com.quadafen.functional.Optional;
import com.quadafen.mgmt.DelegateManager;
import com.quadafen.mgmt.Owned;
import com.quadafen.net.HttpService;
import com.quadafen.util.Generics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediagenOverlayPlayerBinding
        extends VMNPlayerPluginBase.PlayerPluginBindingBase<MediagenOverlayController>
        implements MediagenOverlayController
{
    @NonNull private final HttpService httpService;
    @NonNull private final SignallingExecutor backgroundExecutor;
    @NonNull private final SignallingExecutor mainThreadExecutor;
    /**
     * Reads optPresenter when it is called rather than when it is created, so updates go to
     * whichever presenter is current, and are dropped while there is none.
     */
    @Owned @NonNull private final Consumer<List<SignallingCollection.Operation<VMNClipOverlay>>> overlayChangeHandler;

    @Owned @NonNull private final DelegateManager delegateManager = new DelegateManager();
    /**
     * One future per overlay, so a single image is fetched only once per content item.
     */
    @Owned @NonNull final Map<VMNClipOverlay, SignallingFuture<Bitmap>> bitmapCache = new HashMap<>();
    @Owned @NonNull private Optional<MediagenOverlayClipBinding> optClipBinding = Optional.empty();
    @Owned @NonNull private Optional<MediagenOverlayPresenter> optPresenter = Optional.empty();

    MediagenOverlayPlayerBinding(@NonNull final AndroidPlayerContext playerContext,
                                 @NonNull final VMNVideoPlayerImpl player)
    {
        this.httpService = playerContext.getHttpService();
        this.backgroundExecutor = playerContext.getBackgroundExecutor();
        this.mainThreadExecutor = playerContext.getMainThreadExecutor();

        this.overlayChangeHandler =
                deltaList -> {
                    optPresenter.with(presenter -> presenter.update(deltaList));
                };

        delegateManager.register(player.getContentPlayer(), new ContentPlayer.DelegateBase() {
            @Override
            public void clipStarted(final VMNContentItem contentItem, final VMNClip clip, final PlayheadPosition startPosition) {
                // Each clip gets its own binding, which takes the clip's overlays and listens to
                // the core player's playhead.
                optClipBinding =
                        Optional.of(new MediagenOverlayClipBinding(player.getCorePlayer(), clip, overlayChangeHandler));
            }

            @Override
            public void clipEnded(final VMNContentItem contentItem, final VMNClip clip, final boolean completed) {
                // Closing the binding clears its active set and removes its playhead delegate.
                optClipBinding.with(binding -> { binding.close(); });
            }

            @Override
            public void contentItemEnded(final VMNContentItem contentItem, final boolean completed) {
                // Drops every cached bitmap future, so the next content item fetches its images
                // anew.
                bitmapCache.clear();
            }

            @Override
            public void contentItemUnloaded(final VMNContentItem contentItem) {
                // Only the presenter's views are cleared, and the presenter stays in place for
                // later content.
                if (optPresenter.isPresent()) {
                    optPresenter.get().getViews().clear();
                }
            }
        });
    }

    @Override
    public void setView(@NonNull final Optional<? extends View> optView) {
        // The old presenter is closed before it is replaced, so only one presenter stays live at a
        // time.
        optPresenter.with(presenter -> presenter.close());

        // An empty view gives an empty presenter; otherwise the presenter uses the view's overlay
        // root and runs its work on the main thread executor.
        optPresenter = optView.transform(v -> new MediagenOverlayPresenter(
                this,
                v.findViewById(R.id.mediagen_overlay_root),
                mainThreadExecutor));
    }

    @Override
    public @NonNull MediagenOverlayController getInterface() {
        return this;
    }

    @Override
    public void close() {
        // The content player delegate is unregistered first, so no clip callback can create a new
        // clip binding while the others are closing.
        delegateManager.close();
        optPresenter.with(presenter -> presenter.close());
        optClipBinding.with(binding -> binding.close());
    }

    @NonNull
    SignallingFuture<Bitmap> bitmapFor(final VMNClipOverlay overlay) {
        // On the first request for an overlay, this submits a background task that fetches the
        // overlay's source over HTTP and decodes it into a bitmap, and caches the future; later
        // requests return that same future until the cache is cleared.
        return Generics.getOrAdd(bitmapCache,
                        overlay,
                        () ->
                                getBackgroundExecutor().submit(
                                        () ->
                                                AndroidUtil.getBitmap(getHttpService().get(overlay.getSource()))
                                )
                );
    }

    @NonNull private HttpService getHttpService() { return httpService; }
    @NonNull private SignallingExecutor getBackgroundExecutor() { return backgroundExecutor; }
}
