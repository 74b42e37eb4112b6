// Stand-in for the ad service: plain, loads and shows no ads.
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** The ad service is not started: there is none. */
    public static void start() {
    }

    /** No ad is loaded: the layout stays as it is. */
    public static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    /** No ad to refresh. */
    public static void onRestart() {
    }
}
