package com.quadafen.android.player;

import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Consumer3;

final class BeforeSavedSessionFailureHandler implements Consumer3 {
    private final PlayerPluginManager manager;
    private final VMNContentItem contentItem;
    private final VMNContentSession.Builder sessionBuilder;

    private BeforeSavedSessionFailureHandler(PlayerPluginManager playerPluginManager, VMNContentItem contentItem, VMNContentSession.Builder builder) {
        this.manager = playerPluginManager;
        this.contentItem = contentItem;
        this.sessionBuilder = builder;
    }

    public static Consumer3 create(PlayerPluginManager playerPluginManager, VMNContentItem contentItem, VMNContentSession.Builder builder) {
        return new BeforeSavedSessionFailureHandler(playerPluginManager, contentItem, builder);
    }

    public void accept(Object plugin, Object binding, Object exception) {
        this.manager.reportCallError((RuntimeException) exception, binding, "beforeSavedSession", this.contentItem, this.sessionBuilder);
    }
}
