/*
 * Tests two startup effects of AndromoApplication. The first is the launch counter and install
 * date it keeps in a shared preferences file. The second is how the static analytics opt-out
 * decides whether the about screen shows its analytics notice.
 */
package com.solrefen.offline.henzproduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void eachStartCountsALaunchAndTheInstallDateIsRecordedOnce() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // Robolectric has already run the application's onCreate once before the test body, so the
        // date is set and the count is 1.
        assertNotEquals(0L, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A known date lets the next assertions prove that a second start leaves an existing
        // install date unchanged while it still counts the launch.
        prefs.edit().putLong("android_rate_install_date", 42L).commit();
        app.onCreate();
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(42L, prefs.getLong("android_rate_install_date", 0L));
    }

    @Test
    public void analyticsOptOutHidesTheAboutNotice() {
        // configureAnalytics is static, so its setting is seen by the next about screen that is
        // created.
        AndromoApplication.configureAnalytics(true);
        assertEquals(View.GONE, analyticsNoticeVisibility());

        AndromoApplication.configureAnalytics(false);
        assertEquals(View.VISIBLE, analyticsNoticeVisibility());
    }

    private static int analyticsNoticeVisibility() {
        // Builds a new about screen on each call so that its layout reflects the analytics setting
        // current at that moment.
        return Robolectric.setupActivity(AndromoAboutActivity.class).findViewById(R.id.analytics_notice).getVisibility();
    }
}
