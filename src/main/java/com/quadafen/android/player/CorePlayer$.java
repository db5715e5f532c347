package com.quadafen.android.player;

import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.mgmt.Delegator;

public interface CorePlayer$<T extends PreparedRendition> extends Delegator<CorePlayer.Delegate> {

}
