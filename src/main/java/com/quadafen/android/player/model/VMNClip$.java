package com.quadafen.android.player.model;

import java.io.Serializable;

public class VMNClip$ implements Serializable {
}
