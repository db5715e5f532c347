package com.quadafen.android.player;

import com.quadafen.functional.Consumer3;

final class InterruptedFailureHandler implements Consumer3 {
    private final PlayerPluginManager manager;

    private InterruptedFailureHandler(PlayerPluginManager playerPluginManager) {
        this.manager = playerPluginManager;
    }

    public static Consumer3 create(PlayerPluginManager playerPluginManager) {
        return new InterruptedFailureHandler(playerPluginManager);
    }

    public void accept(Object plugin, Object binding, Object exception) {
        this.manager.reportCallError((RuntimeException) exception, binding, "interrupted");
    }
}
