/*
 * Error callback for the beforeSeek hook. When a binding throws, it passes the exception, that
 * binding, the hook name and the captured playhead position to the manager's reportCallError. The
 * plugin argument is not used.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.functional.Consumer3;

final class BeforeSeekFailureHandler implements Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> {
    private final PlayerPluginManager manager;
    private final PlayheadPosition position;

    private BeforeSeekFailureHandler(PlayerPluginManager playerPluginManager, PlayheadPosition playheadPosition) {
        this.manager = playerPluginManager;
        this.position = playheadPosition;
    }

    public static Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> create(PlayerPluginManager playerPluginManager, PlayheadPosition playheadPosition) {
        return new BeforeSeekFailureHandler(playerPluginManager, playheadPosition);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding, RuntimeException exception) {
        // The position is passed along so the report carries the same input the seek call handed
        // to the binding.
        this.manager.reportCallError(exception, binding, "beforeSeek", this.position);
    }
}
