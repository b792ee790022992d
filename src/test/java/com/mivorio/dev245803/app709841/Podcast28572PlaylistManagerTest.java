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

/** Podcast28572's playlist manager, started by intent as Podcast28572 starts it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28572PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Podcast28572_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private String run(Intent intent) {
        Robolectric.buildService(Podcast28572_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(P + "Podcast28572.PlaylistManager.broadcast.", "");
    }

    private static Intent intent(String action) {
        return new Intent(P + "Podcast28572.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void expandsTheBundledFeedSavesItAndLoadsItBack() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28572/podcast_playlist_709841_245803_28572";
        settings.expandMode = Playlist.ExpandMode.MANUAL;
        Podcast28572_PlaylistManager.setPlaylist(settings.build());
        assertEquals("PLAYLIST_SAVED", run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28572_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28572_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28572_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28572_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Podcast28572_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Episode 3: D", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(!Podcast28572_PlaylistManager.isSaving(app));

        Podcast28572_PlaylistManager.setPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, Podcast28572_PlaylistManager.getStatus(app));
        assertTrue(Podcast28572_PlaylistManager.getLoadedPlaylist().matches(expanded));
    }
}
