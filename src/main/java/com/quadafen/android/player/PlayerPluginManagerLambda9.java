package com.quadafen.android.player;

import com.quadafen.functional.Consumer3;

final class PlayerPluginManagerLambda9 implements Consumer3 {
    private final PlayerPluginManager manager;

    private PlayerPluginManagerLambda9(PlayerPluginManager playerPluginManager) {
        this.manager = playerPluginManager;
    }

    private static Consumer3 get$Lambda(PlayerPluginManager playerPluginManager) {
        return new PlayerPluginManagerLambda9(playerPluginManager);
    }

    public static Consumer3 lambdaFactory$(PlayerPluginManager playerPluginManager) {
        return new PlayerPluginManagerLambda9(playerPluginManager);
    }

    public void accept(Object plugin, Object binding, Object exception) {
        this.manager.reportCallError((RuntimeException) exception, binding, "interrupted");
    }
}
