package com.quadafen.android.player;

import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.functional.Consumer2;

final class BeforeSeekCall implements Consumer2 {
    private final PlayheadPosition position;

    private BeforeSeekCall(PlayheadPosition playheadPosition) {
        this.position = playheadPosition;
    }

    public static Consumer2 create(PlayheadPosition playheadPosition) {
        return new BeforeSeekCall(playheadPosition);
    }

    public void accept(Object plugin, Object binding) {
        ((VMNPlayerPlugin.PlayerPluginBinding) binding).beforeSeek(this.position);
    }
}
