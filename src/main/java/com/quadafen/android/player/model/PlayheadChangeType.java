package com.quadafen.android.player.model;

/**
 * High level state transitions for a clip's current playhead position.
 */
public enum PlayheadChangeType {
    /**
     * Enum constants serialize by name, so renaming one breaks stored intervals.
     */
    Started,
    Advanced,
    Stopped,
    Stalled,
    Unstalled,
    Seeked
}
