/*
 * Gives, for an MGID, a player-configuration URL and an asynchronous fetch of the configuration as
 * a String for the named app; both calls may throw PlayerException up front.
 */
package com.quadafen.player.content;

import android.support.annotation.NonNull;

import com.quadafen.android.player.model.MGID;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.util.PlayerException;

import java.net.URI;

public interface PlayerConfigService {

    URI getPlayerConfigUrl(@NonNull MGID mgid) throws PlayerException;

    @NonNull
    SignallingFuture<String> getPlayerConfig(@NonNull MGID mgid, @NonNull String appName) throws PlayerException;
}
