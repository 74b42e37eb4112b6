/*
 * Gives two yes-or-no checks: whether the application context's cache folder exists and can be
 * written, and whether NetworkUtils reports a connected active network.
 */
package com.solrefen.offline.henzproduction;

import java.io.File;

/**
 * Whether the device can currently keep downloaded files and fetch new ones.
 */
public class DeviceStatus {

    /**
     * True when the app's cache folder, which holds the downloaded files, can be written.
     */
    public static boolean isStorageAvailable() {
        final File dir = AndromoApplication.getAppContext().getCacheDir();
        return (dir != null) && dir.canWrite();
    }

    public static boolean isNetworkAvailable() {
        return NetworkUtils.isOnline();
    }
}
