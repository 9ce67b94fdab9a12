package com.jalsator.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Utility for determining the type of network connection available.
 */
public class OMNetworkReachability {

    /**
     * Returns the type of connection available using a connectivity manager. This
     * method determines this by checking the active network.
     */
    public static int getConnectionType() {
        // Result codes: 0 means no context or no active network, 1 any other type, 2 Wi-Fi, 3
        // Ethernet.
        Context context = OMApplication.getApplicationContext();

        if (context == null) {
            Log.e("jalsator", "Could not get context.");
            return 0;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);


        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo == null) {
            Log.e("jalsator", "Could not get netInfo.");
            return 0;
        }

        int netType = netInfo.getType();
        if (netType == ConnectivityManager.TYPE_WIFI) {
            return 2;
        } else if (netType == ConnectivityManager.TYPE_ETHERNET) {
            return 3;
        }

        // Any other active network type.
        return 1;
    }
}
