/*
 * Tests the Audio584547 playlist screen together with its playlist manager service. It covers
 * loading, expanding and saving the playlist, and the refresh spinner that the options menu shows
 * while the manager works. The intents the screen sends to Audio584547_PlaylistManager are run by
 * hand one at a time, so the effect of each step on the screen can be checked in between. It
 * reuses the binding and menu helpers of Audio584337Test.
 */
package com.solrefen.offline.henzproduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio584547Test {

    @Before
    public void bindAudioService() {
        // Reuses the other test's setup so the screen binds to a created AudioService.
        new Audio584337Test().bindAudioService();
    }

    /** Runs the playlist manager on the next intent the screen sent it, and delivers its broadcasts. */
    static String runNextService() {
        Intent intent;
        // Skips started services of other classes; if the queue runs out first, the null intent
        // ends the test with an exception.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(Audio584547_PlaylistManager.class.getName()));
        // onHandleIntent runs on this thread, so the work is done when it returns, and idling then
        // delivers its broadcasts to the screen.
        Robolectric.buildService(Audio584547_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        Audio584337Test.idle();
        // Returns the part of the action after its last dot, e.g. an action ending in .LOAD gives
        // LOAD.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    static boolean spinning(Activity a) {
        // The spinner counts as shown when the refresh item's action view is expanded.
        return Audio584337Test.menu(a).findItem(R.id.refresh).isActionViewExpanded();
    }

    static String firstRow(Activity a) {
        RecyclerView list = Audio584337Test.list(a);
        // Gives the item count and the first row's title, e.g. 4 First chime.
        return list.getAdapter().getItemCount() + " " + ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText();
    }

    @Test
    public void expandsWithSpinnerThenSavesRefreshesAndLoadsTheSavedPlaylist() {
        Audio584547 activity = Robolectric.buildActivity(Audio584547.class).setup().get();
        assertFalse(spinning(activity));
        // Opening sends LOAD, which shows the spinner, and an EXPAND follows; afterwards the list
        // has four rows and the playlist file is written.
        assertEquals("LOAD", runNextService());
        assertTrue(spinning(activity));
        assertEquals("EXPAND", runNextService());
        assertFalse(spinning(activity));
        assertEquals("4 First chime", firstRow(activity));
        assertTrue(activity.getFileStreamPath("Audio584547_playlist.json").exists());

        // Refresh from the menu shows the spinner until its EXPAND has run.
        Audio584337Test.menu(activity).performIdentifierAction(R.id.refresh, 0);
        assertTrue(spinning(activity));
        assertEquals("EXPAND", runNextService());
        assertFalse(spinning(activity));

        Audio584547 next = Robolectric.buildActivity(Audio584547.class).setup().get();
        // A new screen loads the saved file and shows the same list at once, then sends SAVE and
        // shows no spinner.
        assertEquals("LOAD", runNextService());
        assertEquals("4 First chime", firstRow(next));
        assertEquals("SAVE", runNextService());
        assertFalse(spinning(next));
    }
}
