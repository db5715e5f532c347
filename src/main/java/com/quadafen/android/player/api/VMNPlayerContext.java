/*
 * Gives the player config service and a signal carrying the video player, and prepares items in
 * two steps: buildSession returns a session builder for an MGID, app name and COPPA flag, then
 * prepareSession turns a session into a prepared item.
 */
package com.quadafen.android.player.api;

import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.concurrent.Signal;
import com.quadafen.mgmt.SafeCloseable;
import com.quadafen.player.content.PlayerConfigService;

/**
 * Provides access to player dependencies and helps to prepare items for playback
 */
public interface VMNPlayerContext extends SafeCloseable {
    PlayerConfigService getPlayerConfigService();

    Signal<VMNVideoPlayer> playerInitialized();

    VMNContentSession.Builder buildSession(MGID mgid, String appName, boolean isCoppaCompliant);

    PreparedContentItem<?> prepareSession(VMNContentSession session);
}
