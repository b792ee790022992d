/*
 * Runs Podcast28569_PlaylistManager's expand, save, load and cancel jobs by calling onHandleIntent
 * directly on a Robolectric-built manager, then checks the last broadcast by its action and STATUS
 * extra. The current playlist is set and read through the manager's static setCurrentPlaylist and
 * getCurrentPlaylist, and the saved list is one file in the app's private files. HttpFeedManager
 * swaps the track files array for a local server's feed address, so feed parsing runs over real
 * HTTP.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** The playlist manager's jobs, started by intent as Podcast28569 starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev245803.app709841.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FOLDER = "Podcast28569/podcast_playlist_709841_245803_28569";
    private static final String FILE = "Podcast28569_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** Podcast28569's manager with its feed entry pointing at the test's server. */
    public static class HttpFeedManager extends Podcast28569_PlaylistManager {
        /**
         * Static because Robolectric builds the manager from its class; the HTTP tests set it
         * before running.
         */
        static String feedUrl;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Only the track files array is replaced, by a one-element array holding
                    // feedUrl; every other array comes from the real resources.
                    return id == R.array.Podcast28569_track_files ? new String[] {feedUrl} : super.getStringArray(id);
                }
            };
        }
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call serve.
        if (server != null) server.stop(0);
    }

    private Intent intent(String action) {
        // Every job names the same FILE; actions and extras take the package prefix plus the short
        // name.
        return new Intent(P + "Podcast28569.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand(boolean save) {
        Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(app);
        settings.folder = FOLDER;
        settings.expandMode = Playlist.ExpandMode.MANUAL;
        settings.itemClassName = P + "Podcast28569_Episode";
        // The settings playlist, with MANUAL expand mode and the Podcast28569_Episode item class,
        // is installed as the current one before expanding; the intent then gives the resource ids
        // of the four track arrays and whether to save once expanded.
        Podcast28569_PlaylistManager.setCurrentPlaylist(settings.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28569_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28569_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28569_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28569_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Runs the intent on a new manager and returns the broadcast it sent last. */
    private Intent run(Class<? extends Podcast28569_PlaylistManager> type, Intent intent) {
        // onHandleIntent runs on the calling thread, so the job is done when it returns; the
        // broadcast list keeps growing across runs within a test, so only its last entry is this
        // run's answer.
        Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Intent run(Intent intent) {
        return run(Podcast28569_PlaylistManager.class, intent);
    }

    private static void assertSent(String broadcast, String status, Intent sent) {
        assertEquals(P + "Podcast28569.PlaylistManager.broadcast." + broadcast, sent.getAction());
        assertEquals(status, sent.getStringExtra(EXTRA + "STATUS"));
    }

    private String serve(String feed) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // The body is sent as UTF-8 with an RSS content type, and the returned address
            // includes the port the system chose.
            byte[] body = feed.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    @Test
    public void expandsAFeedServedOverHttp() throws Exception {
        // One item has an enclosure and a duration of 1:02:03, which becomes 1 × 3600 + 2 × 60 + 3
        // = 3723. The item without audio is left out, so the list holds one track, and the channel
        // title becomes the list's.
        HttpFeedManager.feedUrl = serve("<rss><channel><title>Remote</title><item><title>Live talk</title>"
                + "<pubDate>Tue, 03 Dec 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"https://example.org/talk.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>");
        assertSent("PLAYLIST_EXPANDED", null, run(HttpFeedManager.class, expand(false)));

        Playlist list = Podcast28569_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, list.size());
        assertEquals("Live talk", list.getItem(0).title);
        assertEquals(3723, list.getItem(0).duration);
        assertTrue(list.getItem(0).isRemote());
        assertEquals("Remote", list.title);
    }

    @Test
    public void aMalformedFeedIsAnExpandError() throws Exception {
        HttpFeedManager.feedUrl = serve("<rss><channel><item><title>Cut off");
        // A feed cut off mid-item fails as ERROR_EXPANDING, and although saving was asked for, no
        // file is written.
        assertSent("ERROR", "ERROR_EXPANDING", run(HttpFeedManager.class, expand(true)));
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadsASavedListOnlyWhileItIsFresh() {
        // Expands from the real resources and then saves, so the load below reads back a list made
        // moments ago.
        run(expand(false));
        Playlist expanded = Podcast28569_PlaylistManager.getCurrentPlaylist();
        assertSent("PLAYLIST_SAVED", null, run(intent("SAVE")));

        assertSent("PLAYLIST_LOADED", null, run(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, Podcast28569_PlaylistManager.getStatus(app));
        assertTrue(Podcast28569_PlaylistManager.getCurrentPlaylist().matches(expanded));

        // Dating the file 90,000,000 ms (25 hours) back makes the default load refuse it as STALE,
        // so the default limit is under 25 hours; a MAX_AGE_MILLISECS of 0 loads the file
        // regardless of age.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 90000000L);
        assertSent("PLAYLIST_NOT_LOADED", "STALE", run(intent("LOAD")));
        Intent noLimit = intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertSent("PLAYLIST_LOADED", null, run(noLimit));
    }

    @Test
    public void reportsAMissingUnreadableOrUnnamedFile() throws Exception {
        assertSent("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(intent("LOAD")));

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that holds no playlist is a loading error.
        assertSent("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(intent("LOAD")));

        // An empty file name is answered with ERROR rather than PLAYLIST_NOT_LOADED, with
        // ERROR_LOADING or ERROR_SAVING depending on the job.
        assertSent("ERROR", "ERROR_LOADING", run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertSent("ERROR", "ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
    }

    @Test
    public void cancelStopsTheJob() {
        Podcast28569_PlaylistManager manager = Robolectric.buildService(Podcast28569_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before the expand job is handled, and the job,
        // which would save, still ends cancelled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(expand(true));
        // The manager reports the cancel once, as CANCELLED_EXPANDING, and saves nothing.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.stream().filter(i -> (P + "Podcast28569.PlaylistManager.broadcast.ERROR").equals(i.getAction())).count());
        assertSent("ERROR", "CANCELLED_EXPANDING", sent.get(sent.size() - 1));
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }
}
