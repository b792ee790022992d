/*
 * Preference fragment whose final onCreatePreferences loads nothing, and subclasses cannot
 * override it.
 */
package com.mivorio.dev245803.app709841;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
