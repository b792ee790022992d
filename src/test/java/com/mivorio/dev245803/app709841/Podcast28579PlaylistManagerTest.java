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

/** Podcast28579's playlist manager: expand the bundled feed and save it, then load it back. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28579PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Podcast28579_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent run(Intent intent) {
        Robolectric.buildService(Podcast28579_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static Intent intent(String action) {
        return new Intent(P + "Podcast28579.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void expandsTheBundledFeedSavesItAndLoadsItBack() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28579/podcast_playlist_709841_245803_28579";
        settings.expandMode = Playlist.ExpandMode.MANUAL;
        Podcast28579_PlaylistManager.setCurrentPlaylist(settings.build());
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28579_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28579_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28579_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28579_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(P + "Podcast28579.PlaylistManager.broadcast.PLAYLIST_SAVED", run(expand).getAction());
        Playlist expanded = Podcast28579_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(PlaylistStatus.SAVED, Podcast28579_PlaylistManager.getStatus(app));

        Podcast28579_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(P + "Podcast28579.PlaylistManager.broadcast.PLAYLIST_LOADED", run(intent("LOAD")).getAction());
        assertTrue(Podcast28579_PlaylistManager.getCurrentPlaylist().matches(expanded));
        assertEquals(PlaylistStatus.FRESH, Podcast28579_PlaylistManager.getStatus(app));
        assertTrue(!Podcast28579_PlaylistManager.isLoadingOrExpanding(app));
    }
}
