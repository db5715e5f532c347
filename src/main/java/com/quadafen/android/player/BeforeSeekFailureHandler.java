package com.quadafen.android.player;

import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.functional.Consumer3;

final class BeforeSeekFailureHandler implements Consumer3 {
    private final PlayerPluginManager manager;
    private final PlayheadPosition position;

    private BeforeSeekFailureHandler(PlayerPluginManager playerPluginManager, PlayheadPosition playheadPosition) {
        this.manager = playerPluginManager;
        this.position = playheadPosition;
    }

    public static Consumer3 create(PlayerPluginManager playerPluginManager, PlayheadPosition playheadPosition) {
        return new BeforeSeekFailureHandler(playerPluginManager, playheadPosition);
    }

    public void accept(Object plugin, Object binding, Object exception) {
        this.manager.reportCallError((RuntimeException) exception, binding, "beforeSeek", this.position);
    }
}
