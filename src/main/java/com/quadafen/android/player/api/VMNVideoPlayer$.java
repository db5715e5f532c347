package com.quadafen.android.player.api;

import com.quadafen.mgmt.Delegator;

public class VMNVideoPlayer$ implements Delegator<VMNPlayerDelegate> {
}
