// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment whose
// onCreate calls a(), where a subclass adds its preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Called from onCreate to add the preferences. */
    public abstract void a();
}
