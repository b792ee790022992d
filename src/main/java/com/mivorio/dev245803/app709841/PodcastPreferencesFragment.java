package com.mivorio.dev245803.app709841;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen for podcast playback. It listens for shared preference changes only between
 * onResume and onPause.
 */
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
        // playModePreference is set in a(), so that method must have run before the first resume.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            // Unregistered in onPause, so a paused fragment receives no callbacks.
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
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen pref = a_4.a(d_3, a_4.c);
        boolean result = false;
        PreferenceManager preferenceManager = a_4;
        if (pref != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = pref;
            result = true;
        }
        if (result) {
            if (pref != null) {
                b = true;
                if (c_3) {
                    if (!e.hasMessages(1)) {
                        e.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }
        // Looked up only after the preference screen above is installed. The key must equal the
        // one PodcastPreferences reads.
        playModePreference = (ListPreference) this.a_4.c.b(DEFAULT_PLAYMODE_PREF);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = a(key);
        // Only list preferences are handled; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
