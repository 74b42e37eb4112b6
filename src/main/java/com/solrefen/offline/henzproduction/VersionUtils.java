/*
 * Reads this app's version name from the package manager and folds both a missing name and a
 * failed lookup into an empty string.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app's version, as the package manager reports it.
 */
public final class VersionUtils {

    /**
     * The constructor is private, so the class is used only through its static method.
     */
    private VersionUtils() {
    }

    /** The versionName of this package, or an empty string when the package manager has none. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for the basic package info, which already carries versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
