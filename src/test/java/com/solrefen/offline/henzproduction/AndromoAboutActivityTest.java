/*
 * Checks that the about screen, built through its full Robolectric lifecycle, shows a formatted
 * title and an up arrow in its action bar, and that pressing up finishes it.
 */
package com.solrefen.offline.henzproduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    @Test
    public void showsItsTitleWithAnUpArrowAndUpClosesIt() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        ActionBar bar = about.getSupportActionBar();
        // The expected title is the about_dialog_title format string filled in with the app_name
        // string.
        assertEquals(about.getString(R.string.about_dialog_title, about.getString(R.string.app_name)),
                bar.getTitle().toString());
        // The mask with DISPLAY_HOME_AS_UP is non-zero only when the up arrow is shown.
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Pressing the up arrow is simulated as a click on the menu id android.R.id.home.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
