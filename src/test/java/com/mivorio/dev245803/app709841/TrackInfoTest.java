/*
 * Checks the two track-info lookups, each reporting to a watcher: a live stream's status page and
 * a local file's tags. The harness runs AsyncTasks at once and serves pages from a server on this
 * machine, so each task is done when system.run() returns. The watcher appends the five values it
 * is told to one list, which the tests read by position.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info lookups: a live stream's status page and a file's tags, told to a watcher. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The harness provides the immediate AsyncTask executor and serve(); close() stops its server
	 * after each test.
	 */
	private final ScreenHarness system = new ScreenHarness();
	private final List<Object> told = new ArrayList<>();
	/**
	 * Appends title, artist, album, year and info in that order, so index 4 always holds the
	 * ShoutcastInfo.
	 */
	private final TrackInfoWatcher watcher = new TrackInfoWatcher() {
		@Override
		public void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo info) {
			told.addAll(Arrays.asList(title, artist, album, year, info));
		}
	};

	@After
	public void close() {
		system.close();
	}

	/**
	 * Runs the remote lookup on the stream address and returns the info that the watcher was told.
	 */
	private ShoutcastInfo lookUp(String stream) {
		new RemoteTrackInfoTask(watcher).execute(stream);
		system.run();
		return (ShoutcastInfo) told.get(4);
	}

	@Test
	public void aStreamsSongTitleKeepsItsCommas() throws Exception {
		// The page is served at /7.html, but the task gets the stream address with /;stream.mp3 in
		// its place. The song title can only come from the page, so the task must request it from
		// there. The body's comma-separated fields end with a title that itself holds a comma.
		final String stream = system.serve("/7.html",
				"<html><body>12,1,40,100,9,128,Song, with a comma</body></html>".getBytes("UTF-8"))
				.replace("/7.html", "/;stream.mp3");
		assertEquals("Song, with a comma", lookUp(stream).getSongTitle());
	}

	@Test
	public void aStatusPageWithoutTheStatusGivesEmptyInfo() throws Exception {
		final String stream = system.serve("/7.html", "<html><body>offline</body></html>".getBytes("UTF-8"))
				.replace("/7.html", "/;stream.mp3");
		// assertSame requires the shared empty instance, not just an equal one.
		assertSame(ShoutcastInfo.empty(), lookUp(stream));
	}

	@Test
	public void readsAFilesTagsWithTheAlbumArtistForAMissingArtist() {
		// Only the album artist is set, not the artist, so Band must be reported as the artist; a
		// file lookup reports null info.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		new FileTrackInfoTask(watcher).execute("/sdcard/a.mp3");
		system.run();
		assertEquals(Arrays.asList("A", "Band", "Tones", "2024", null), told);
	}
}
