package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

	private static Context appContext;
	private static Resources resources;

	public static Context getAppContext() {
    	return appContext;
  	}

	/**
	 * Enabling uses appContext, which stays null until onCreate runs, so call this only after the
	 * application is created.
	 */
	static void configureAnalytics(boolean optedOut) {
		if (optedOut) {
			AnalyticsUtils.disable();
		} else {
			AnalyticsUtils.enable(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed here, before onCreate, so classes in secondary dex files load before any
		// application code needs them.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();
		// getAppContext returns null until this line has run.
		appContext = getApplicationContext();

		AdLoader.start();
    // Setup rate
    a.a.a.a_2 rate = a.a.a.a_2.a(this);
    rate.c = 1;
    rate.d = 0;
    rate.e_3 = 1;
    rate.b_3.g_3 = R.string.rate_popup_text;
    // Record the install date on the first launch
    if (rate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
        SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
        editor.putLong("android_rate_install_date", new Date().getTime());
        editor.apply();
    }
    // Count this launch
    Context rateContext = rate.a_5;
    // Every process start counts as one launch; apply writes asynchronously, so the new count is
    // not on disk yet when this returns.
    int launchTimes = a.a.a.e.c(rate.a_5) + 1;
    SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
    editor.putInt("android_rate_launch_times", launchTimes);
    editor.apply();
	}

}
