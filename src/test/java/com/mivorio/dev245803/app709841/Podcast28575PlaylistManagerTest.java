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

/** Podcast28575's playlist manager, started by intent as Podcast28575 starts it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28575PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Podcast28575_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private String run(Intent intent) {
        Robolectric.buildService(Podcast28575_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(P + "Podcast28575.PlaylistManager.broadcast.", "");
    }

    private static Intent intent(String action) {
        return new Intent(P + "Podcast28575.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void expandsTheBundledFeedSavesItAndLoadsItBack() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28575/podcast_playlist_709841_245803_28575";
        settings.expandMode = Playlist.ExpandMode.MANUAL;
        Podcast28575_PlaylistManager.setCurrentPlaylist(settings.build());
        assertEquals("PLAYLIST_SAVED", run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28575_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28575_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28575_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28575_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Podcast28575_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Episode 2: C sharp", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(!Podcast28575_PlaylistManager.isSaving(app));

        Podcast28575_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, Podcast28575_PlaylistManager.readStatus(app));
        assertTrue(Podcast28575_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }
}
