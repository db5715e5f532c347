/*
 * Supplies device, version and service-address strings for the player. Some come from the app's
 * string resources and others from android.os.Build, along with the advertising id passed in.
 */
package com.quadafen.android.player;

import android.content.res.Resources;
import android.os.Build;

import com.quadafen.android.R;

public class AndroidPlayerResources implements PlayerResources {

    private final Resources resources;
    private final String advertisingId;
    private final String packageName;

    public AndroidPlayerResources(final Resources resources, String advertisingId, String packageName) {
        this.resources = resources;
        this.advertisingId = advertisingId;
        this.packageName = packageName;
    }


    @Override
    public String deviceCoreName() { return resources.getString(R.string.android_device); }

    @Override
    public String deviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String deviceModel() {
        return Build.MODEL;
    }

    @Override
    public String playerVersion() { return "2.1.1"; }


    @Override
    public String coreVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String playerConfigServiceUrlBase() {
        return resources.getString(R.string.pmt_service_url);
    }

    @Override
    public String playerConfigRefererString(String appName) {
        // Formats the resource string with four arguments in order: the app name, the manufacturer
        // and model joined by a space, the OS release, and player version 2.1.1.
        return resources.getString(R.string.base_appName_url,
                appName,
                deviceManufacturer() + " " + deviceModel(),
                coreVersion(),
                playerVersion());
    }

    @Override
    public String advertisingId() {
        return advertisingId;
    }
}
