/*
 * Player plugin that adds overlay support, giving each created video player a
 * MediagenOverlayPlayerBinding. bindPlugin builds the plugin and registers it with the player
 * context. The plugin keeps that context so every binding can take its HTTP service and executors
 * from it. The plugin holds no resources of its own, so close does nothing.
 */
package com.quadafen.android.player.overlays;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.PlayerPluginManager;
import com.quadafen.android.player.VMNPlayerPlugin;
import com.quadafen.android.player.VMNPlayerPluginBase;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.api.VMNPlayerDelegate;

public class MediagenOverlayPlugin extends VMNPlayerPluginBase<MediagenOverlayController> {
    /**
     * Passed to each binding created in playerCreated.
     */
    @NonNull private final AndroidPlayerContext playerContext;

    /**
     * Creates the plugin and registers it with the given player context.
     *
     * @param playerContext the current AndroidPlayerContext
     */
    public static MediagenOverlayPlugin bindPlugin(AndroidPlayerContext playerContext) {
        final MediagenOverlayPlugin plugin = new MediagenOverlayPlugin(playerContext);

        // Registration follows construction, so the context receives a fully built plugin.
        playerContext.registerPlugin(plugin);

        return plugin;
    }

    /**
     * The base class receives the application context, while the full player context is kept for
     * the bindings.
     */
    protected MediagenOverlayPlugin(final AndroidPlayerContext playerContext) {
        super(playerContext.getAppContext());

        this.playerContext = playerContext;
    }

    @Override
    @Nullable
    public VMNPlayerPlugin.PlayerPluginBinding<MediagenOverlayController> playerCreated(@NonNull final VMNVideoPlayerImpl player,
                                                                                        @NonNull final VMNPlayerDelegate delegateRepeater,
                                                                                        @NonNull final PlayerPluginManager playerPluginManager)
    {
        // Builds a new binding for every player from the stored context and that player; a binding
        // is always returned, never null.
        return new MediagenOverlayPlayerBinding(playerContext, player);
    }

    @Override
    public void close() {
        // Nothing to release
    }
}
