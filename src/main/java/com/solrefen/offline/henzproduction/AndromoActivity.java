/*
 * Gives every screen the same start-up order and the same Up and About handling. onCreate colours
 * the status bar, calls the subclass's setContentView, then adopts the toolbar from that layout.
 * It turns on the Up arrow when a parent screen resolves or the screen is a detail screen. A tap
 * on Up goes through onOptionsItemSelected, which asks the shared ParentNavigator for the parent
 * again and then returns to it, closes the screen or defers to the framework. Subclasses change
 * this behaviour by overriding the small boolean and array hooks rather than the lifecycle
 * methods.
 */
package com.solrefen.offline.henzproduction;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar, adds
 * the About item to the options menu and leads Up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Holds no state, so one shared instance serves every screen and every call.
     */
    private static final ParentNavigator NAVIGATOR = new ParentNavigator();

    /**
     * Stays null when isToolbarEnabled returns false or the layout has no R.id.toolbar view;
     * setToolbarTitle then sets only the window title.
     */
    private Toolbar toolbar;

    /**
     * Finds whether, and where, Up leads from a screen: to the first class of its
     * getParentClassNamesArray() that exists and is not the screen itself.
     */
    public static class ParentNavigator {

        /**
         * True when the screen has a parent screen to go up to. The style names the toolbar
         * style the screen uses; Up works alike in each.
         */
        public boolean canNavigateUp(Activity activity, String style) {
            return getParentClass(activity) != null;
        }

        /**
         * Walks the names in order, skipping the screen's own class and any name that fails to
         * load. Example: for names {A, own class, B} where A does not exist, it returns B. An
         * empty array, null, or an activity that is not an AndromoActivity returns null.
         */
        Class<?> getParentClass(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The first name that loads wins, and later names are never tried.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen that handles the window colour itself keeps it; the others get the theme's
        // dark primary colour in the status bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        // Must run before the findViewById below, which searches the layout this call sets.
        setContentView();

        if (isToolbarEnabled()) {
            this.toolbar = findViewById(R.id.toolbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
            }
        }
        // Without a toolbar the theme's own action bar, if any, gets the same Up setting; with
        // neither, nothing is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // No header image gives the toolbar a swatch colour, so the screen hears -1 for both.
        onToolbarSwatchReady(-1, -1);

        // Ads load once the screen's views are laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the screen was closed; isFinishing skips the
                // ad load then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Shows the given string as the screen's title, in the toolbar too. */
    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        // The toolbar is null when this is called before onCreate has looked it up, or when the
        // screen has none.
        if (this.toolbar != null) {
            this.toolbar.setTitle(stringRes);
        }
    }

    /**
     * Adds the About item after the screen's own items. The screens pass false for the flag, and
     * it changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // CATEGORY_SECONDARY sorts the item after items in the default category, and
        // SHOW_AS_ACTION_NEVER keeps it in the overflow menu; its title is about_dialog_title
        // formatted with the app name.
        MenuItem about = menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, AppInfo.getAppName(this, AppInfo.getAppNameResId(this))));
        about.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (itemId == android.R.id.home) {
            // The parent is resolved again at tap time rather than remembered from onCreate.
            Class<?> parent = NAVIGATOR.getParentClass(this);
            if (parent != null) {
                Intent up = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the back
                // stack and drops the screens above it, instead of stacking a new copy; finish
                // then closes this screen as well.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
            // Without a parent, a detail screen just closes, which reveals whatever screen opened
            // it.
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        // Any other item, and Up on a screen with neither a parent nor the detail flag, goes to
        // the framework.
        return super.onOptionsItemSelected(item);
    }

    /** Class names of the screens that Up may lead to; none by default. */
    public String[] getParentClassNamesArray() {
        // With this default the navigator finds no parent, so Up appears only on detail screens.
        return new String[0];
    }

    /**
     * Returning false leaves toolbar null, and the layout's toolbar, if any, is not made the
     * action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Read once in onCreate to decide whether the Up arrow shows.
     */
    protected boolean isParentReachable() {
        return NAVIGATOR.canNavigateUp(this, "material");
    }

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen shows Up even without a parent screen, and Up then closes it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Hears the toolbar's colour and its text colour; -1 stands for none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the screen is laid out; a screen loads its ads here. */
    public void onDelayedAdLoad() {
    }
}
