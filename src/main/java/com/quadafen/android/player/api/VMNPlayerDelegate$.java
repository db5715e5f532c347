package com.quadafen.android.player.api;

public class VMNPlayerDelegate$ {
}
