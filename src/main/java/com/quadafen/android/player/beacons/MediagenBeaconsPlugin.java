/*
 * Creates the mediagen beacon plugin and registers it with an Android player context. For each
 * player created after that, it returns a new MediagenBeaconsPlayerBinding, which does all the
 * beacon work for that player.
 */
package com.quadafen.android.player.beacons;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.PlayerPluginManager;
import com.quadafen.android.player.VMNPlayerPlugin;
import com.quadafen.android.player.VMNPlayerPluginBase;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.api.VMNPlayerDelegate;

/**
 * This is the entry point into creating Mediagen beacons.
 */
public class MediagenBeaconsPlugin extends VMNPlayerPluginBase<MediagenBeaconsPlayerBinding> {
    /**
     * Kept so that every binding created later shares the same context.
     */
    private final AndroidPlayerContext playerContext;

    /**
     * Bind the plugin to the supplied playerContext
     *
     * @param playerContext the android player context to bind to
     * @return MediagenBeacons Plugin
     */
    public static MediagenBeaconsPlugin bindPlugin(final AndroidPlayerContext playerContext) {
        final MediagenBeaconsPlugin out = new MediagenBeaconsPlugin(playerContext);
        // Registers the plugin before returning it, so callers get a plugin that is already bound.
        playerContext.registerPlugin(out);
        return out;
    }

    MediagenBeaconsPlugin(final AndroidPlayerContext playerContext) {
        super(playerContext.getAppContext());
        this.playerContext = playerContext;
    }

    @Override
    @Nullable
    public VMNPlayerPlugin.PlayerPluginBinding<MediagenBeaconsPlayerBinding> playerCreated(@NonNull final VMNVideoPlayerImpl videoPlayer,
                                                                           @NonNull final VMNPlayerDelegate delegateRepeater,
                                                                           @NonNull final PlayerPluginManager playerPluginManager) {
        // Each player gets its own binding, so beacon state is never shared between players. The
        // delegate repeater and plugin manager are not used here.
        return new MediagenBeaconsPlayerBinding(videoPlayer, playerContext);
    }

    /**
     * Nothing to release here; each binding closes its own cue points.
     */
    @Override
    public void close() {

    }
}
