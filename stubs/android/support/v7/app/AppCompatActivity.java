// Stand-in for the support library's AppCompatActivity: an android.app.Activity whose support action
// bar is the framework action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    /** The window's own action bar, or null if the theme has none and no toolbar was set. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    /**
     * The framework lets a toolbar act as the action bar only when the window has none of its own.
     * A window that has one keeps it, and the toolbar is hidden so that only one bar shows.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        if (getActionBar() != null) {
            toolbar.setVisibility(View.GONE);
        } else {
            setActionBar(toolbar);
        }
    }

    /** What a subclass keeps across a configuration change; nothing by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
