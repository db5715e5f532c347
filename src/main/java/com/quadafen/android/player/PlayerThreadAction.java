/*
 * Adapts a consumer into a Runnable that, when run, passes the manager's player field to it. The
 * field is read at run time, not at creation, so the consumer gets whatever the manager holds at
 * that moment.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer;

final class PlayerThreadAction implements Runnable {
    private final PlayerPluginManager manager;
    private final Consumer consumer;

    private PlayerThreadAction(PlayerPluginManager playerPluginManager, Consumer consumer) {
        this.manager = playerPluginManager;
        this.consumer = consumer;
    }

    public static Runnable create(PlayerPluginManager playerPluginManager, Consumer consumer) {
        return new PlayerThreadAction(playerPluginManager, consumer);
    }

    public void run() {
        this.consumer.accept(this.manager.player);
    }
}
