/*
 * A preference fragment whose final, empty onCreatePreferences means no preferences are ever added
 * there.
 */
package com.solrefen.offline.henzproduction;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
