/*
 * Stateless callback that calls interrupted on each binding it is applied to. It holds no fields,
 * so create returns one static instance instead of allocating a new one per call.
 */
package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class InterruptedCall implements Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> {
    private static final InterruptedCall instance = new InterruptedCall();

    private InterruptedCall() {
    }

    public static Consumer2<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> create() {
        return instance;
    }

    public void accept(VMNPlayerPlugin<?> plugin, VMNPlayerPlugin.PlayerPluginBinding<?> binding) {
        binding.interrupted();
    }
}
