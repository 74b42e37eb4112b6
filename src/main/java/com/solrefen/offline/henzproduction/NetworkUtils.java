/*
 * Answers connectivity questions from the active network that the application context's
 * ConnectivityManager reports. When there is no manager or no active network, the device counts as
 * offline.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity of the device, as the application context's ConnectivityManager reports it.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        final NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifiConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        // Only a connected network of type TYPE_WIFI counts. A Wi-Fi network that is still
        // connecting gives false.
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
