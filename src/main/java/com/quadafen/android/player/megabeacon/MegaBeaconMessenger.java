/*
 * Accepts each finished beacon JSON object for delivery.
 */
package com.quadafen.android.player.megabeacon;

import org.json.JSONObject;

public interface MegaBeaconMessenger
{
	void deliverBeacon(JSONObject beacon);
}
