package com.quadafen.android.player;

import com.quadafen.functional.Consumer3;

final class MessageDeliveryFailureHandler implements Consumer3 {
    private final PlayerPluginManager manager;
    private final String messageName;

    private MessageDeliveryFailureHandler(PlayerPluginManager playerPluginManager, String messageName) {
        this.manager = playerPluginManager;
        this.messageName = messageName;
    }

    public static Consumer3 create(PlayerPluginManager playerPluginManager, String messageName) {
        return new MessageDeliveryFailureHandler(playerPluginManager, messageName);
    }

    public void accept(Object plugin, Object binding, Object exception) {
        this.manager.reportNonfatal((RuntimeException) exception, "Failed to delvier message " + this.messageName);
    }
}
