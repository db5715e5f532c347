/*
 * Base class for plugins. It stores the application context and supplies defaults for the
 * dependency and interface lookups, and its nested binding base gives each hook shown an empty
 * body. A concrete plugin still has to implement playerCreated, and its binding still has to
 * implement getInterface, because both bases leave those abstract.
 */
package com.quadafen.android.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.VMNVideoPlayer;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Optional;

import java.util.Collections;
import java.util.Set;

public abstract class VMNPlayerPluginBase<T> implements VMNPlayerPlugin<T> {
    @NonNull
    protected final Context appContext;

    /**
     * A binding that extends this overrides only the hooks it reacts to; every other hook falls
     * through to these no-ops.
     */
    public static abstract class PlayerPluginBindingBase<T> implements PlayerPluginBinding<T> {
        public void interrupted() {
        }

        public void beforeSessionStart(@NonNull VMNContentSession request) {
        }

        public void beforeContent(@NonNull PreparedContentItem<?> request, @NonNull PreparedContentItem.Data<?> responseData) {
        }

        public void beforeClip(@NonNull VMNContentItem contentItem, @NonNull VMNClip clip) {
        }

        public void beforePlayWhenReady(boolean playWhenReady) {
        }

        public void beforeSeek(@NonNull PlayheadPosition position) {
        }

        public void beforeSavedSession(@NonNull VMNContentItem contentItem, @NonNull VMNContentSession.Builder builder) {
        }

        public void playheadChanged(PlayheadInterval info) {
        }

        public void messageReceived(@NonNull String name, @Nullable Object value) {
        }

        public void setView(@NonNull Optional<? extends View> view) {
        }
    }

    protected VMNPlayerPluginBase(@NonNull Context context) {
        this.appContext = context;
    }

    @NonNull
    public Optional<T> interfaceFor(@NonNull VMNVideoPlayer player) {
        // Casts the player to VMNVideoPlayerImpl and asks it for this plugin's entry, so passing
        // any other VMNVideoPlayer implementation throws ClassCastException. The unchecked cast to
        // Optional<T> is not checked at run time.
        return (Optional<T>) ((VMNVideoPlayerImpl) player).bindingFor(this);
    }

    @NonNull
    public Set<Class<? extends VMNPlayerPlugin<?>>> getDependencies() {
        // No dependencies by default. Collections.emptySet is immutable, so callers cannot add to
        // the returned set.
        return Collections.emptySet();
    }
}
