package com.quadafen.android.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A simple class to identify the state of the network
 */
public class NetworkTypeRecognizer {
    /**
     * Only the active network is checked: true just when its type is wifi, false for any other
     * type.
     */
    public static boolean isNetworkTypeWifi(final Context context){
        final ConnectivityManager connM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = connM.getActiveNetworkInfo();
        // No active network means no wifi
        if (netInfo == null) {
            return false;
        }
        final int type = netInfo.getType();
        return type == ConnectivityManager.TYPE_WIFI;
    }
}
