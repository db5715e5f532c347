package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;

final class PlayerPluginManagerLambda8 implements Consumer2 {
    private static final PlayerPluginManagerLambda8 instance = new PlayerPluginManagerLambda8();

    private PlayerPluginManagerLambda8() {
    }

    public static Consumer2 lambdaFactory$() {
        return instance;
    }

    public void accept(Object plugin, Object binding) {
        ((VMNPlayerPlugin.PlayerPluginBinding) binding).interrupted();
    }
}
