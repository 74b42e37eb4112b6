/*
 * Exercises the Audio584337 player screen under Robolectric. It covers the title, controls and
 * track list, and the list position kept across a full recreate. It also covers repeat and shuffle
 * set from the buttons or the menu and kept for later screens, sharing from both menus, and the
 * ringtone items of the context menu. It ends with the about item and up navigation. Before each
 * test a real AudioService is created and its binder is registered, so that any bind to that
 * service connects without a running system. The static helpers idle the main looper before they
 * read views or menus, and the other screen tests in this package reuse them.
 */
package com.solrefen.offline.henzproduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers fix a small 320 by 360 dp screen for every test in this class, and the row and
 * scroll helpers work against it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h360dp")
public class Audio584337Test {

    @Before
    public void bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created, not started, and its binder is what the screen receives
        // from bindService.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registering the binder under the service's component name makes a bindService call for
        // AudioService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    static void idle() {
        // Runs everything posted to the main looper, so queued callbacks and broadcasts finish
        // before a test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    static LinearLayoutManager rows(Activity a) {
        return (LinearLayoutManager) list(a).getLayoutManager();
    }

    static Menu menu(Activity a) {
        // Idles first so the options menu exists, then calls onPrepareOptionsMenu so the check
        // states reflect the activity's current modes rather than those it had when the menu was
        // created.
        idle();
        Menu menu = shadowOf(a).getOptionsMenu();
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The list's row at the position, scrolled into view. */
    static View row(Activity a, int position) {
        // Scrolling first makes the layout manager lay the row out; findViewByPosition returns
        // null for a position that isn't laid out.
        rows(a).scrollToPosition(position);
        idle();
        return rows(a).findViewByPosition(position);
    }

    /** The context menu that a long press on the row shows. */
    static Menu contextMenu(Activity a, int row) {
        // The platform's own menu builder is filled by the row's createContextMenu with the items
        // that a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, row).createContextMenu(menu);
        return menu;
    }

    static String sharedText(Activity a) {
        // Takes the next started activity intent off the queue and fails the test unless it is a
        // send intent.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static int iconOf(Activity a, int id) {
        // Returns the resource id the button's current drawable was created from, so icon changes
        // can be compared by id.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTitleControlsAndTracksAndKeepsListPosition() {
        ActivityController<Audio584337> controller = Robolectric.buildActivity(Audio584337.class).setup();
        Audio584337 activity = controller.get();
        idle();
        // The activity title and the toolbar title must both show the screen's title.
        assertEquals("Audio Player", activity.getTitle().toString());
        assertEquals("Audio Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        RecyclerView list = list(activity);
        // The list holds four tracks, and the first row shows the first track's title.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning tone", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // Row 2 is scrolled to the top, and then the screen is fully destroyed. A new screen must
        // come back with row 2 as the first fully visible row, so the position is kept outside the
        // activity instance.
        rows(activity).scrollToPositionWithOffset(2, 0);
        idle();
        controller.pause().stop().destroy();
        Audio584337 again = Robolectric.buildActivity(Audio584337.class).setup().get();
        idle();
        assertEquals(2, rows(again).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void repeatAndShuffleFollowButtonsAndMenuAndAreKept() {
        Audio584337 activity = Robolectric.buildActivity(Audio584337.class).setup().get();
        idle();
        // From off, one tap on repeat gives repeat of the current track: a toast says so, the icon
        // becomes repeat-one and the single-repeat menu item is checked.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(activity, R.id.indicator_repeat));
        assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());

        // Two taps on shuffle turn it on and then off again, and each change is shown by a toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        Menu menu = menu(activity);
        // Picking the menu items sets repeat-all and shuffle-on, and the menu prepared afterwards
        // must show both items checked.
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // A newly built screen shows the same modes, so they are stored beyond the activity
        // instance.
        Audio584337 next = Robolectric.buildActivity(Audio584337.class).setup().get();
        menu = menu(next);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // From repeat-all, one tap turns repeat off and brings back the plain repeat icon.
        next.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(next, R.id.indicator_repeat));
    }

    @Test
    public void sharesListeningToTextFromMenuAndContextMenu() {
        Audio584337 activity = Robolectric.buildActivity(Audio584337.class).setup().get();
        Menu menu = menu(activity);
        // The options-menu share sends the screen-level listening text.
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Henz Production", sharedText(activity));

        // Share is the last item of a track's context menu. Row 3 is the live stream, whose text
        // ends with its address, while row 0 gives only its title.
        Menu trackMenu = contextMenu(activity, 3);
        activity.onContextItemSelected(trackMenu.getItem(trackMenu.size() - 1));
        assertEquals("Listening to Live stream http://localhost:8000/", sharedText(activity));
        trackMenu = contextMenu(activity, 0);
        activity.onContextItemSelected(trackMenu.getItem(trackMenu.size() - 1));
        assertEquals("Listening to Morning tone", sharedText(activity));
    }

    @Test
    public void contextMenuOffersRingtoneOnlyWithTelephony() {
        Audio584337 activity = Robolectric.buildActivity(Audio584337.class).setup().get();
        idle();
        Menu menu = contextMenu(activity, 1);
        // With the default telephony setup, all three sound items follow Track info.
        assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share", titles(menu));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of none drops only the ringtone item, and the menu is built again on each
        // long press, so the change shows at once.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Track info|Set as notification sound|Set as alarm sound|Share", titles(contextMenu(activity, 1)));
    }

    static String titles(Menu menu) {
        // Joins the item titles with a bar and puts none before the first, e.g. items A, B and C
        // give A|B|C.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            s.append(i == 0 ? "" : "|").append(menu.getItem(i).getTitle());
        }
        return s.toString();
    }

    @Test
    public void aboutItemOpensAboutScreenAndOnlyChildScreensHaveUp() {
        Audio584337 activity = Robolectric.buildActivity(Audio584337.class).setup().get();
        MenuItem about = null;
        Menu menu = menu(activity);
        // Looks for the about item by its title and keeps the last match; the assertion below
        // fails if there is none.
        for (int i = 0; i < menu.size(); i++) {
            if ("About Henz Production".equals(menu.getItem(i).getTitle().toString())) about = menu.getItem(i);
        }
        assertNotNull(about);
        menu.performIdentifierAction(about.getItemId(), 0);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The main screen has no parent to go up to, but the Audio584547 screen does, and pressing
        // up there starts Audio584337 and finishes the child.
        assertFalse(activity.isParentReachable());

        Audio584547 child = Robolectric.buildActivity(Audio584547.class).setup().get();
        assertTrue(child.isParentReachable());
        shadowOf(child).clickMenuItem(android.R.id.home);
        assertEquals(Audio584337.class.getName(),
                shadowOf(child).getNextStartedActivity().getComponent().getClassName());
        assertTrue(child.isFinishing());
    }
}
