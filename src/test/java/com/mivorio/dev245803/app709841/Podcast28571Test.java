package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Podcast 28571: its playlist manager's jobs. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28571Test {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Podcast28571_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the intent on a new manager and returns the broadcast it sent last. */
    private Intent run(Intent intent) {
        Robolectric.buildService(Podcast28571_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static Intent intent(String action) {
        return new Intent(P + "Podcast28571.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void managerExpandsTheBundledFeedSavesAndLoadsItBack() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28571/podcast_playlist_709841_245803_28571";
        Podcast28571_PlaylistManager.setCurrentPlaylist(settings.build());
        Intent sent = run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28571_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28571_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28571_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28571_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(P + "Podcast28571.PlaylistManager.broadcast.PLAYLIST_SAVED", sent.getAction());
        Playlist expanded = Podcast28571_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Episode 3: E", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isAsset());

        Podcast28571_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(P + "Podcast28571.PlaylistManager.broadcast.PLAYLIST_LOADED", run(intent("LOAD")).getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast28571_PlaylistManager.getStatus(app));
        assertTrue(Podcast28571_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }
}
