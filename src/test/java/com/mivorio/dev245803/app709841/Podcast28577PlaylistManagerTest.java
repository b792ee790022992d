package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Podcast28577's manager: expands the bundled feed and saves it, then loads it back. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28577PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String run(Intent intent) {
        intent.putExtra(EXTRA + "FILENAME", "Podcast28577_playlist.json");
        Robolectric.buildService(Podcast28577_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void expandsSavesAndLoadsTheBundledFeed() {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = "Podcast28577/podcast_playlist_709841_245803_28577";
        Podcast28577_PlaylistManager.setPlaylist(settings.build());
        assertEquals(P + "Podcast28577.PlaylistManager.broadcast.PLAYLIST_SAVED", run(new Intent(P + "Podcast28577.PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28577_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28577_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28577_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28577_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));

        Podcast28577_PlaylistManager.setPlaylist(null);
        assertEquals(P + "Podcast28577.PlaylistManager.broadcast.PLAYLIST_LOADED",
                run(new Intent(P + "Podcast28577.PlaylistManager.action.LOAD")));
        Playlist list = Podcast28577_PlaylistManager.getPlaylist();
        assertEquals(2, list.size());
        assertEquals("Tone 2: C sharp", list.getItem(0).title);
        assertEquals("episode1.mp3", list.getItem(1).uri);
        assertEquals(PlaylistStatus.FRESH, Podcast28577_PlaylistManager.getStatus(app));
    }
}
