/*
 * Wraps an optional view in a callback that passes it to setView on each binding it is applied to.
 * An empty optional is forwarded unchanged, the same way a present one is.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;
import com.quadafen.functional.Optional;

final class SetViewCall implements Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> {
    private final Optional view;

    private SetViewCall(Optional view) {
        this.view = view;
    }

    public static Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> create(Optional view) {
        return new SetViewCall(view);
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding) {
        binding.setView(this.view);
    }
}
