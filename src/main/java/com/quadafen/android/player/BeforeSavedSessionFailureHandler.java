/*
 * Builds the error callback that goes with the beforeSavedSession call. When a binding throws, it
 * gives the exception to the manager's reportCallError together with the binding, the hook name,
 * and the content item and builder captured at creation. The report can then name both the failing
 * hook and the inputs it received.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Consumer3;

final class BeforeSavedSessionFailureHandler implements Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> {
    private final PlayerPluginManager manager;
    private final VMNContentItem contentItem;
    private final VMNContentSession.Builder sessionBuilder;

    private BeforeSavedSessionFailureHandler(PlayerPluginManager playerPluginManager, VMNContentItem contentItem, VMNContentSession.Builder builder) {
        this.manager = playerPluginManager;
        this.contentItem = contentItem;
        this.sessionBuilder = builder;
    }

    public static Consumer3<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>, RuntimeException> create(PlayerPluginManager playerPluginManager, VMNContentItem contentItem, VMNContentSession.Builder builder) {
        return new BeforeSavedSessionFailureHandler(playerPluginManager, contentItem, builder);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding, RuntimeException exception) {
        // The hook name is a fixed string, so renaming the binding method does not change what is
        // reported here.
        this.manager.reportCallError(exception, binding, "beforeSavedSession", this.contentItem, this.sessionBuilder);
    }
}
