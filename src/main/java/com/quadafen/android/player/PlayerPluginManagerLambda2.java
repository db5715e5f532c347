package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class PlayerPluginManagerLambda2 implements Consumer2 {
    private final PlayerPluginManager manager;

    private PlayerPluginManagerLambda2(PlayerPluginManager playerPluginManager) {
        this.manager = playerPluginManager;
    }

    private static Consumer2 get$Lambda(PlayerPluginManager playerPluginManager) {
        return new PlayerPluginManagerLambda2(playerPluginManager);
    }

    public static Consumer2 lambdaFactory$(PlayerPluginManager playerPluginManager) {
        return new PlayerPluginManagerLambda2(playerPluginManager);
    }

    public void accept(Object plugin, Object exception) {
        this.manager.onInitFailure((VMNPlayerPlugin) plugin, (RuntimeException) exception);
    }
}
