/*
 * Wraps one playhead position in a callback that calls beforeSeek with it on each binding it is
 * applied to, ignoring the plugin argument.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.functional.Consumer2;

final class BeforeSeekCall implements Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> {
    /**
     * Set once at creation, so every binding the callback reaches gets this same position.
     */
    private final PlayheadPosition position;

    private BeforeSeekCall(PlayheadPosition playheadPosition) {
        this.position = playheadPosition;
    }

    public static Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> create(PlayheadPosition playheadPosition) {
        return new BeforeSeekCall(playheadPosition);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding) {
        binding.beforeSeek(this.position);
    }
}
