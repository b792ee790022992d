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

/** Podcast28574's playlist manager: expand the bundled feed and save it, then load it back. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28574PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Podcast28574_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent run(Intent intent) {
        Robolectric.buildService(Podcast28574_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static Intent intent(String action) {
        return new Intent(P + "Podcast28574.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void expandsTheBundledFeedSavesItAndLoadsItBack() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28574/podcast_playlist_709841_245803_28574";
        settings.expandMode = Playlist.ExpandMode.MANUAL;
        Podcast28574_PlaylistManager.setPlaylist(settings.build());
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28574_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28574_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28574_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28574_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(P + "Podcast28574.PlaylistManager.broadcast.PLAYLIST_SAVED", run(expand).getAction());
        Playlist expanded = Podcast28574_PlaylistManager.getPlaylist();
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(PlaylistStatus.SAVED, Podcast28574_PlaylistManager.getStatus(app));

        Podcast28574_PlaylistManager.setPlaylist(null);
        assertEquals(P + "Podcast28574.PlaylistManager.broadcast.PLAYLIST_LOADED", run(intent("LOAD")).getAction());
        assertTrue(Podcast28574_PlaylistManager.getPlaylist().matches(expanded));
        assertEquals(PlaylistStatus.FRESH, Podcast28574_PlaylistManager.getStatus(app));
        assertTrue(!Podcast28574_PlaylistManager.isLoading(app));
    }
}
