package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class PluginInitFailureHandler implements Consumer2 {
    private final PlayerPluginManager manager;

    private PluginInitFailureHandler(PlayerPluginManager playerPluginManager) {
        this.manager = playerPluginManager;
    }

    public static Consumer2 create(PlayerPluginManager playerPluginManager) {
        return new PluginInitFailureHandler(playerPluginManager);
    }

    public void accept(Object plugin, Object exception) {
        this.manager.onInitFailure((VMNPlayerPlugin) plugin, (RuntimeException) exception);
    }
}
