/*
 * Checks the podcast settings screen under Robolectric. The default play-mode list preference must
 * show its chosen entry as its summary, and the static getDefaultPlayMode must read the same
 * choice back. The Up button must finish the screen. The choose helper drives the preference's
 * list dialog the way a user does, idling the main looper after opening it and after picking an
 * entry.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh screen. setup()
     * takes it through create, start and resume, so its preference fragment already exists.
     */
    private final PodcastPreferences screen =
            Robolectric.buildActivity(PodcastPreferences.class).setup().get();

    @Test
    public void chosenModeIsStoredShownAndReadBack() {
        ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) screen
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
                .findPreference("DEFAULT_PLAY_MODE");
        // Before any choice the summary is the Stream entry, which choose(mode, 0) below also
        // picks.
        assertEquals("Stream", mode.getSummary());

        // Index 1 is the Download first entry; both the summary and the stored value read back
        // must follow it.
        choose(mode, 1);
        assertEquals("Download first", mode.getSummary());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // Choosing index 0 again checks the mapping in the other direction, not just away from the
        // default.
        choose(mode, 0);
        assertEquals("Stream", mode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    public void upClosesTheScreen() {
        // The Up arrow reaches the activity as a menu item with the id android.R.id.home.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    /** Taps the preference and then the entry at index in the dialog it opens. */
    private static void choose(ListPreference mode, int index) {
        mode.performClick();
        // Idling lets the dialog that the click opened come up before getLatestDialog looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index serves as child index, position and id alike.
        entries.performItemClick(entries.getChildAt(index), index, index);
        // Idling again lets the choice be applied before the caller checks the summary.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
