package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class MessageDelivery implements Consumer2 {
    private final VMNPlayerPlugin.PlayerPluginBinding senderBinding;
    private final String messageName;
    private final Object messageValue;

    private MessageDelivery(VMNPlayerPlugin.PlayerPluginBinding playerPluginBinding, String messageName, Object messageValue) {
        this.senderBinding = playerPluginBinding;
        this.messageName = messageName;
        this.messageValue = messageValue;
    }

    public static Consumer2 create(VMNPlayerPlugin.PlayerPluginBinding playerPluginBinding, String messageName, Object messageValue) {
        return new MessageDelivery(playerPluginBinding, messageName, messageValue);
    }

    public void accept(Object plugin, Object binding) {
        if (binding != this.senderBinding) ((VMNPlayerPlugin.PlayerPluginBinding) binding).messageReceived(this.messageName, this.messageValue);
    }
}
