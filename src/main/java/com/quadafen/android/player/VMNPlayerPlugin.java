/*
 * Contract between the player and its plugins. A plugin lists the plugin classes it depends on, is
 * told when a player is created and may return a binding for that player, and exposes a typed
 * interface looked up per player. The binding receives hooks before content, clips, seeks,
 * sessions and play changes, plus view changes, interruptions, playhead updates and messages from
 * other bindings. Both the plugin and the binding extend SafeCloseable.
 */
package com.quadafen.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.VMNPlayerDelegate;
import com.quadafen.android.player.api.VMNVideoPlayer;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Optional;
import com.quadafen.mgmt.SafeCloseable;

import java.util.Set;

public interface VMNPlayerPlugin<T> extends SafeCloseable {

    public interface PlayerPluginBinding<T> extends SafeCloseable {

        void beforeClip(@NonNull VMNContentItem contentItem, @NonNull VMNClip clip);

        void beforeContent(@NonNull PreparedContentItem<?> preparedContentItem, PreparedContentItem.Data<?> data);

        void beforePlayWhenReady(boolean playWhenReady);

        void beforeSavedSession(@NonNull VMNContentItem contentItem, @NonNull VMNContentSession.Builder builder);

        void beforeSeek(@NonNull PlayheadPosition playheadPosition);

        void beforeSessionStart(@NonNull VMNContentSession session);

        @NonNull
        T getInterface();

        void interrupted();

        /**
         * The value may be null per the annotation, so a receiver has to check it before use.
         */
        void messageReceived(@NonNull String name, @Nullable Object value);

        void playheadChanged(PlayheadInterval playheadInterval);

        void setView(@NonNull Optional<? extends View> view);
    }

    @NonNull
    Set<Class<? extends VMNPlayerPlugin<?>>> getDependencies();

    @NonNull
    Optional<T> interfaceFor(@NonNull VMNVideoPlayer player);

    /**
     * May return null per the annotation, meaning the plugin provides no binding for that player.
     */
    @Nullable
    PlayerPluginBinding<T> playerCreated(@NonNull VMNVideoPlayerImpl player, @NonNull VMNPlayerDelegate delegateRepeater, @NonNull PlayerPluginManager playerPluginManager);
}
