/*
 * Interface with no methods, exposed by the beacon plugin's player bindings.
 */
package com.quadafen.android.player.megabeacon;

public interface MegaBeaconInterface
{
}
