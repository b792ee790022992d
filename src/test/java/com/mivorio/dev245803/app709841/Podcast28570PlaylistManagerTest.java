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

/** Podcast28570's manager: expands the bundled feed, saves it and loads it back. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28570PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String run(String action, Intent intent) {
        intent.setAction(P + "Podcast28570.PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", "Podcast28570_playlist.json");
        Robolectric.buildService(Podcast28570_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(P + "Podcast28570.PlaylistManager.broadcast.", "");
    }

    @Test
    public void expandsSavesAndLoadsTheBundledFeed() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28570/podcast_playlist_709841_245803_28570";
        Podcast28570_PlaylistManager.setPlaylist(settings.build());
        assertEquals("PLAYLIST_SAVED", run("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28570_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28570_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28570_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28570_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Podcast28570_PlaylistManager.getPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Episode 2: B", expanded.getItem(0).title);
        assertTrue(expanded.getItem(1).isAsset());

        Podcast28570_PlaylistManager.setPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run("LOAD", new Intent()));
        assertEquals(PlaylistStatus.FRESH, Podcast28570_PlaylistManager.getStatus(app));
        assertTrue(Podcast28570_PlaylistManager.getPlaylist().matches(expanded));
    }
}
