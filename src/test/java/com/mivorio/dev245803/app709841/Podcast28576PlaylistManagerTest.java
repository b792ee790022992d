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

/** Podcast 28576's playlist manager: expand the bundled feed and save it, then load it back. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28576PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Podcast28576_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action) {
        return new Intent(P + "Podcast28576.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs the intent on a new manager and returns the broadcasts sent so far. */
    private List<Intent> run(Intent intent) {
        Robolectric.buildService(Podcast28576_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void expandsTheBundledFeedSavesItAndLoadsItBack() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28576/podcast_playlist_709841_245803_28576";
        settings.expandMode = Playlist.ExpandMode.MANUAL;
        Podcast28576_PlaylistManager.setCurrentPlaylist(settings.build());
        List<Intent> sent = run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28576_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28576_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28576_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28576_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(P + "Podcast28576.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(P + "Podcast28576.PlaylistManager.broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast28576_PlaylistManager.loadStatus(app));
        Playlist expanded = Podcast28576_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Episode 3: E", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isAsset());

        Podcast28576_PlaylistManager.setCurrentPlaylist(null);
        sent = run(intent("LOAD"));
        assertEquals(P + "Podcast28576.PlaylistManager.broadcast.PLAYLIST_LOADED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast28576_PlaylistManager.loadStatus(app));
        assertTrue(Podcast28576_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }
}
