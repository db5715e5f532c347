package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class InterruptedCall implements Consumer2 {
    private static final InterruptedCall instance = new InterruptedCall();

    private InterruptedCall() {
    }

    public static Consumer2 create() {
        return instance;
    }

    public void accept(Object plugin, Object binding) {
        ((VMNPlayerPlugin.PlayerPluginBinding) binding).interrupted();
    }
}
