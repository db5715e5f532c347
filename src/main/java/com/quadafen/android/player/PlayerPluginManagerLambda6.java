package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;
import com.quadafen.functional.Optional;

final class PlayerPluginManagerLambda6 implements Consumer2 {
    private final Optional view;

    private PlayerPluginManagerLambda6(Optional optional) {
        this.view = optional;
    }

    private static Consumer2 get$Lambda(Optional optional) {
        return new PlayerPluginManagerLambda6(optional);
    }

    public static Consumer2 lambdaFactory$(Optional optional) {
        return new PlayerPluginManagerLambda6(optional);
    }

    public void accept(Object plugin, Object binding) {
        ((VMNPlayerPlugin.PlayerPluginBinding) binding).setView(this.view);
    }
}
