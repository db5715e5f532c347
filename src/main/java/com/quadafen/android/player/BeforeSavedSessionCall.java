/*
 * Packs one content item and one session builder into a two-argument callback. When the callback
 * is applied to a plugin and its binding, it passes both values to the binding's
 * beforeSavedSession hook and ignores the plugin argument. The instance holds a single builder
 * reference, so each binding it is applied to gets that same builder object.
 */
package com.quadafen.android.player;

import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Consumer2;

final class BeforeSavedSessionCall implements Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> {
    private final VMNContentItem contentItem;
    private final VMNContentSession.Builder sessionBuilder;

    private BeforeSavedSessionCall(VMNContentItem contentItem, VMNContentSession.Builder builder) {
        this.contentItem = contentItem;
        this.sessionBuilder = builder;
    }

    public static Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> create(VMNContentItem contentItem, VMNContentSession.Builder builder) {
        return new BeforeSavedSessionCall(contentItem, builder);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding) {
        binding.beforeSavedSession(this.contentItem, this.sessionBuilder);
    }
}
