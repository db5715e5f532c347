package com.quadafen.android.player;

import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Consumer2;

final class BeforeSavedSessionCall implements Consumer2 {
    private final VMNContentItem contentItem;
    private final VMNContentSession.Builder sessionBuilder;

    private BeforeSavedSessionCall(VMNContentItem vMNContentItem, VMNContentSession.Builder builder) {
        this.contentItem = vMNContentItem;
        this.sessionBuilder = builder;
    }

    public static Consumer2 create(VMNContentItem vMNContentItem, VMNContentSession.Builder builder) {
        return new BeforeSavedSessionCall(vMNContentItem, builder);
    }

    public void accept(Object plugin, Object binding) {
        ((VMNPlayerPlugin.PlayerPluginBinding) binding).beforeSavedSession(this.contentItem, this.sessionBuilder);
    }
}
