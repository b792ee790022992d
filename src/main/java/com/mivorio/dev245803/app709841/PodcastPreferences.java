/*
 * Shows the preference screen, hosting PodcastPreferencesFragment inside a layout with a toolbar
 * that acts as the action bar and whose Up button closes the screen. The static getDefaultPlayMode
 * lets any component read the chosen play mode from the default shared preferences without opening
 * this screen.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * Must match the key used by PodcastPreferencesFragment and the preference XML, or
     * getDefaultPlayMode reads a value the screen never writes.
     */
    private static final String DEFAULT_PLAYMODE_PREF = "DEFAULT_PLAY_MODE";
    protected Toolbar toolbar;

    public PodcastPreferences() {
        // Required empty public constructor
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHelper.onActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // replace is used rather than add, so after a configuration change there is one fragment
        // in the container, not a stack of them.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The home case has no break and falls through to super after finish, so the superclass
        // still sees the event.
        switch (id) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns STREAM when the preference is unset. A stored value that is not a PlayerType
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        String defPlayModeName = null;
        PlayerType defPlayMode = PlayerType.STREAM; // default if shared preferences are unavailable
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            defPlayModeName = prefs.getString(DEFAULT_PLAYMODE_PREF, PlayerType.STREAM.name());
        	defPlayMode = PlayerType.valueOf(defPlayModeName);
        }

        return defPlayMode;
    }
}
