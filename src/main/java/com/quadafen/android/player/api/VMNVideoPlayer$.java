package com.quadafen.android.player.api;

import com.quadafen.mgmt.Delegator;

public abstract class VMNVideoPlayer$ implements Delegator<VMNPlayerDelegate> {
}
