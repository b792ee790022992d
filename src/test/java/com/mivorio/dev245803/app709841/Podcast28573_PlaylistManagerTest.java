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

/** Podcast 28573's playlist manager: expand its bundled feed and save it, then load it back. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28573_PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action) {
        return new Intent(P + "Podcast28573.PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", "Podcast28573_playlist.json");
    }

    private List<Intent> run(Intent intent) {
        Robolectric.buildService(Podcast28573_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        return shadowOf(app).getBroadcastIntents();
    }

    private static void assertLast(String broadcast, List<Intent> sent) {
        assertEquals(P + "Podcast28573.PlaylistManager.broadcast." + broadcast, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void expandsSavesAndLoadsTheBundledFeed() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28573/podcast_playlist_709841_245803_28573";
        Podcast28573_PlaylistManager.setCurrentPlaylist(settings.build());
        List<Intent> sent = run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28573_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28573_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28573_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28573_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(P + "Podcast28573.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertLast("PLAYLIST_SAVED", sent);
        Playlist expanded = Podcast28573_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());

        Podcast28573_PlaylistManager.setCurrentPlaylist(null);
        assertLast("PLAYLIST_LOADED", run(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, Podcast28573_PlaylistManager.readStatus(app));
        assertTrue(Podcast28573_PlaylistManager.getCurrentPlaylist().matches(expanded));
        assertEquals("Episode 3: E", Podcast28573_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }
}
