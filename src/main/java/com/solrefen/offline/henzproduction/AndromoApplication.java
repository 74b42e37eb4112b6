package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.content.res.Resources;

import hotchemi.android.rate.AppRate;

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
    AppRate rate = AppRate.with(this);
    rate.setInstallDays(1);
    rate.setLaunchTimes(0);
    rate.setRemindInterval(1);
    rate.setMessage(R.string.rate_popup_text);
    // Records the install date on the first launch and counts this launch. Every process start
    // counts as one launch; apply writes asynchronously, so the new count is not on disk yet when
    // this returns.
    rate.monitor();
	}

}
