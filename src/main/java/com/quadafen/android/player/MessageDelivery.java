/*
 * Broadcasts a named message from one binding to the others. Applied to each binding in turn, it
 * passes the name and value to messageReceived. It keeps the sender's binding so that binding can
 * be skipped.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class MessageDelivery implements Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> {
    private final VMNPlayerPlugin.PlayerPluginBinding senderBinding;
    private final String messageName;
    private final Object messageValue;

    private MessageDelivery(VMNPlayerPlugin.PlayerPluginBinding playerPluginBinding, String messageName, Object messageValue) {
        this.senderBinding = playerPluginBinding;
        this.messageName = messageName;
        this.messageValue = messageValue;
    }

    public static Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> create(VMNPlayerPlugin.PlayerPluginBinding playerPluginBinding, String messageName, Object messageValue) {
        return new MessageDelivery(playerPluginBinding, messageName, messageValue);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding) {
        // Compares by reference, not equals, so only the exact sender object is skipped and it
        // never receives its own message, while every other binding gets the same value object.
        if (binding != this.senderBinding) binding.messageReceived(this.messageName, this.messageValue);
    }
}
