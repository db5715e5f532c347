/*
 * Error callback for plugin initialisation. Given the plugin and the exception it threw, it
 * forwards both to the manager's onInitFailure. It takes no binding argument, only the plugin.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class PluginInitFailureHandler implements Consumer2<VMNPlayerPlugin<?>, RuntimeException> {
    private final PlayerPluginManager manager;

    private PluginInitFailureHandler(PlayerPluginManager playerPluginManager) {
        this.manager = playerPluginManager;
    }

    public static Consumer2<VMNPlayerPlugin<?>, RuntimeException> create(PlayerPluginManager playerPluginManager) {
        return new PluginInitFailureHandler(playerPluginManager);
    }

    public void accept(VMNPlayerPlugin<?> plugin, RuntimeException exception) {
        this.manager.onInitFailure(plugin, exception);
    }
}
