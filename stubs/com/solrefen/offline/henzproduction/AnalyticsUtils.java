// Stand-in for the analytics service: plain, sends nothing; it only keeps whether analytics is
// enabled, which the About screen shows. Enabled unless the user opted out.
package com.solrefen.offline.henzproduction;

import android.content.Context;

public final class AnalyticsUtils {
    private static volatile boolean enabled = true;

    private AnalyticsUtils() {
    }

    public static void disable() {
        enabled = false;
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
