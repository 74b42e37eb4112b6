/*
 * Before the normal application start, two library singletons are cleared by reflection. Each
 * test's application then builds its own LocalBroadcastManager and AppRate instances.
 */
package com.solrefen.offline.henzproduction;

import android.support.v4.content.LocalBroadcastManager;

import hotchemi.android.rate.AppRate;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application of every test (robolectric.properties). A test runs in a new application, but
 * static fields live on: the libraries' singletons of an earlier test's application are dropped
 * first, so no receiver or context of that test is reached.
 */
public class TestAndromoApplication extends AndromoApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // The clearing comes first, so any instance that super.onCreate() obtains is created for
        // this application and not for an earlier test's.
        super.onCreate();
    }
}
