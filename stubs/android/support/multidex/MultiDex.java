// Stand-in for the support library's MultiDex: the app runs from one class path, so there are no
// secondary dex files to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /** Nothing to install: every class is on the one class path. */
    public static void install(Context context) {
    }
}
