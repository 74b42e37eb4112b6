package com.solrefen.offline.henzproduction;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Creates the fragment's preference screen when its host creates the fragment.
     */
    @Override
    public final void a() {
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
    }
}
