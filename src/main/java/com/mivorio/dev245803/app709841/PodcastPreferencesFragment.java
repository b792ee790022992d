/*
 * Builds the preference screen from the podcast_preferences XML and keeps each list preference's
 * summary showing its selected entry. It listens for preference changes only between onResume and
 * onPause, and sets the play-mode summary on every resume.
 */
package com.mivorio.dev245803.app709841;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String DEFAULT_PLAYMODE_PREF = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        // playModePreference is set in onCreatePreferences, which must run before the first resume.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            // Registration here is paired with unregistration in onPause, so summaries update only
            // while the screen is visible and no listener is left behind.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast assumes the XML declares this key as a ListPreference. onResume depends on this
        // field being set.
        playModePreference = (ListPreference) findPreference(DEFAULT_PLAYMODE_PREF);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // findPreference returns null for keys not on this screen. The instanceof check then skips
        // them, as it does any non-list preference.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
