package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class MessageDelivery implements Consumer2 {
    private final VMNPlayerPlugin.PlayerPluginBinding senderBinding;
    private final String messageName;
    private final Object messageValue;

    private MessageDelivery(VMNPlayerPlugin.PlayerPluginBinding playerPluginBinding, String str, Object obj) {
        this.senderBinding = playerPluginBinding;
        this.messageName = str;
        this.messageValue = obj;
    }

    public static Consumer2 create(VMNPlayerPlugin.PlayerPluginBinding playerPluginBinding, String str, Object obj) {
        return new MessageDelivery(playerPluginBinding, str, obj);
    }

    public void accept(Object plugin, Object binding) {
        if (binding != this.senderBinding) ((VMNPlayerPlugin.PlayerPluginBinding) binding).messageReceived(this.messageName, this.messageValue);
    }
}
