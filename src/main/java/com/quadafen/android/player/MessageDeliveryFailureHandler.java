/*
 * Error callback for message delivery. When a receiving binding throws, it reports the exception
 * to the manager as a nonfatal error labelled with the message name. It does not use
 * reportCallError and drops the binding, so the report says which message failed but not which
 * receiver threw.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer3;

final class MessageDeliveryFailureHandler implements Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> {
    private final PlayerPluginManager manager;
    private final String messageName;

    private MessageDeliveryFailureHandler(PlayerPluginManager playerPluginManager, String messageName) {
        this.manager = playerPluginManager;
        this.messageName = messageName;
    }

    public static Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> create(PlayerPluginManager playerPluginManager, String messageName) {
        return new MessageDeliveryFailureHandler(playerPluginManager, messageName);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding, RuntimeException exception) {
        this.manager.reportNonfatal(exception, "Failed to deliver message " + this.messageName);
    }
}
