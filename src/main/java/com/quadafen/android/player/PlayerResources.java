/*
 * Supplies the player with device, version, advertising and configuration-service strings, one
 * value per method.
 */
package com.quadafen.android.player;

public interface PlayerResources {
    String advertisingId();

    String coreVersion();

    String deviceCoreName();

    String deviceManufacturer();

    String deviceModel();

    String playerConfigRefererString(String appName);

    String playerConfigServiceUrlBase();

    String playerVersion();
}
