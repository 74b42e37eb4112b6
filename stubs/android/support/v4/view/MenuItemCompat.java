// Stand-in for the support library's MenuItemCompat (members under the short names the app calls):
// b shows an indeterminate spinner in a menu item's place, a takes it away again.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

import com.solrefen.offline.henzproduction.AndromoApplication;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Collapses the item's spinner and clears it. */
    public static void a(MenuItem item) {
        item.collapseActionView();
        item.setActionView(null);
    }

    /** Replaces the item by an indeterminate spinner and expands it. */
    public static void b(MenuItem item) {
        ProgressBar spinner = new ProgressBar(AndromoApplication.getAppContext());
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
        item.expandActionView();
    }
}
