/*
 * Error callback for the interrupted hook. It hands the exception and the failing binding to the
 * manager's reportCallError under the name interrupted, with no extra arguments because the hook
 * takes none. It holds a manager, unlike InterruptedCall, so create builds a new instance each
 * time.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer3;

final class InterruptedFailureHandler implements Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> {
    private final PlayerPluginManager manager;

    private InterruptedFailureHandler(PlayerPluginManager playerPluginManager) {
        this.manager = playerPluginManager;
    }

    public static Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> create(PlayerPluginManager playerPluginManager) {
        return new InterruptedFailureHandler(playerPluginManager);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding, RuntimeException exception) {
        this.manager.reportCallError(exception, binding, "interrupted");
    }
}
