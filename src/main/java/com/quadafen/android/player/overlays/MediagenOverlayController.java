/*
 * Empty controller interface, used as the overlay plugin's exposed type.
 */
package com.quadafen.android.player.overlays;

public interface MediagenOverlayController {}
