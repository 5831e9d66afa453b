/*
 * Static helpers that ask ConnectivityManager about the active network. Each call fetches the
 * service again through the shared context.
 */
package com.pelridex.thirunallaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. AudioCacheService hands it the application context
 * in onCreate, before anything asks.
 */
public class NetworkChecker {

    /**
     * Must be set before any method runs, because every lookup goes through it.
     */
    static Context context;

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when a network is connected.
     */
    public static boolean isAvailable() {
        // getActiveNetworkInfo gives null when there is no default network, and that reads as
        // unavailable.
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is wifi.
     */
    public static boolean isWifiAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Downloads on their own are allowed on a connected network that is not metered.
     */
    public static boolean isDownloadAllowed() {
        // isActiveNetworkMetered is true for networks that may charge by data, such as most mobile
        // data, so such networks refuse downloads even when connected.
        return isAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }
}
