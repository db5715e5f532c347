/*
 * Error callback paired with SetViewCall. When a binding's setView throws, it reports the
 * exception, that binding, the hook name and the same optional view to the manager's
 * reportCallError. The plugin argument is unused.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer3;
import com.quadafen.functional.Optional;

final class SetViewFailureHandler implements Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> {
    private final PlayerPluginManager manager;
    private final Optional view;

    private SetViewFailureHandler(PlayerPluginManager playerPluginManager, Optional view) {
        this.manager = playerPluginManager;
        this.view = view;
    }

    public static Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> create(PlayerPluginManager playerPluginManager, Optional view) {
        return new SetViewFailureHandler(playerPluginManager, view);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding, RuntimeException exception) {
        this.manager.reportCallError(exception, binding, "setView", this.view);
    }
}
