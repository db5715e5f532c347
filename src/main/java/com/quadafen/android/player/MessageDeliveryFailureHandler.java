package com.quadafen.android.player;

import com.quadafen.functional.Consumer3;

final class MessageDeliveryFailureHandler implements Consumer3 {
    private final PlayerPluginManager manager;
    private final String messageName;

    private MessageDeliveryFailureHandler(PlayerPluginManager playerPluginManager, String str) {
        this.manager = playerPluginManager;
        this.messageName = str;
    }

    public static Consumer3 create(PlayerPluginManager playerPluginManager, String str) {
        return new MessageDeliveryFailureHandler(playerPluginManager, str);
    }

    public void accept(Object plugin, Object binding, Object exception) {
        this.manager.reportNonfatal((RuntimeException) exception, "Failed to delvier message " + this.messageName);
    }
}
