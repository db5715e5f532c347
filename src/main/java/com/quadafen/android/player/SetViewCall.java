package com.quadafen.android.player;

import com.quadafen.functional.Consumer2;
import com.quadafen.functional.Optional;

final class SetViewCall implements Consumer2 {
    private final Optional view;

    private SetViewCall(Optional view) {
        this.view = view;
    }

    public static Consumer2 create(Optional view) {
        return new SetViewCall(view);
    }

    public void accept(Object plugin, Object binding) {
        ((VMNPlayerPlugin.PlayerPluginBinding) binding).setView(this.view);
    }
}
