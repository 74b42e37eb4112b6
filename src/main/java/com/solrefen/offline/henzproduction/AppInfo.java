/*
 * Looks up the app's display name: getAppNameResId always gives R.string.app_name, and getAppName
 * resolves that id, or any other string id, through the given context.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;

/**
 * The app's name, as share texts use it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource that holds the app's name. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /** The text of the given name resource. */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
