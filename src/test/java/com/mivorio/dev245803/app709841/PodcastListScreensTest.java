/*
 * Runs each podcast in ScreenHarness.PODCASTS through the same list-screen tests under the
 * parameterized runner. Tests tap buttons and row menus by their labels. They check the rows'
 * status text, the shared AudioService player, the repeat mode, toasts and the broadcasts the
 * podcast's playlist manager sends. The helpers read one row's status, list the context-menu
 * entries that show, and count how often a named broadcast went out. Each test gets its own
 * harness, closed after it.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collection;

/** Each podcast's list screen, reached from the home screen, as a user works it: the jobs all eleven share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> podcasts() {
		return ScreenHarness.PODCASTS;
	}

	private final ScreenHarness system = new ScreenHarness();
	private final AudioService player = system.service(AudioService.class);
	private final ScreenHarness.Podcast podcast;

	public PodcastListScreensTest(ScreenHarness.Podcast podcast) {
		this.podcast = podcast;
	}

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk(podcast.toString());
	}

	/** The cache or player state shown in the row of the episode. */
	private static String state(Activity list, String title) {
		// The title view sits in the row layout, so its parent is the row that holds the status
		// view.
		final View row = (View) ScreenHarness.find(list.findViewById(R.id.recycler), title).getParent();
		return ((TextView) row.findViewById(R.id.status_text)).getText().toString();
	}

	/** The entries of the context menu that shows. */
	private static String menu(Activity screen) {
		final StringBuilder entries = new StringBuilder();
		// Entries are checked in this fixed order, so the result follows this order rather than
		// the menu's, and entries that don't show are left out.
		for (String entry : new String[] { "Play", "Stream", "Pause", "Stop", "Rewind", "Delete", "Download",
				"Download and play", "Cancel download", "Share" }) {
			if (ScreenHarness.find(ScreenHarness.root(screen), entry) != null) entries.append(entry).append(' ');
		}
		return entries.toString().trim();
	}

	/** How many times the podcast's playlist manager sent the broadcast. */
	private int broadcasts(String name) {
		int count = 0;
		for (Intent sent : shadowOf(system.app).getBroadcastIntents()) {
			// The action is matched by its ending, podcast number plus broadcast name, so other
			// podcasts' broadcasts and other names are not counted.
			if (sent.getAction().endsWith("Podcast" + podcast.number + ".PlaylistManager.broadcast." + name)) count++;
		}
		return count;
	}

	@Test
	public void listsTheBundledEpisodesThenLoadsTheSavedList() {
		list();
		// Opening the list the first time saves the bundled episodes once.
		assertEquals(1, broadcasts("PLAYLIST_SAVED"));
		// Opening it again loads the saved list, with one load broadcast and every episode as a
		// row.
		final RecyclerView rows = (RecyclerView) list().findViewById(R.id.recycler);
		assertEquals(1, broadcasts("PLAYLIST_LOADED"));
		assertEquals(podcast.episodes, rows.getAdapter().getItemCount());
		// The first episode's row shows the podcast's date.
		assertEquals(podcast.date, ((TextView) ((View) ScreenHarness.find(rows, podcast.first).getParent())
				.findViewById(R.id.date_text)).getText().toString());
	}

	@Test
	public void buttonsPlayPauseSkipAndStop() {
		final Activity list = list();
		system.tap(list, "Play");
		assertEquals(podcast.first, player.getCurrentItem().title);
		assertEquals("Playing", state(list, podcast.first));
		system.tap(list, "Pause");
		assertEquals("Paused", state(list, podcast.first));
		system.tap(list, "Next");
		assertEquals(podcast.second, player.getCurrentItem().title);
		system.tap(list, "Prev");
		assertEquals(podcast.first, player.getCurrentItem().title);
		// After Prev the player is playing again, not paused.
		assertTrue(player.isPlaying());
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatButtonRepeatsTheEpisode() {
		final Activity list = list();
		system.tap(list, "Repeat");
		// The first tap sets one-track repeat and says so in a toast.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
		// The button goes on from the mode that is set: all episodes, then off.
		system.tap(list, "Repeat");
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		system.tap(list, "Repeat");
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
		// The named entries set a mode directly, whatever mode was set before.
		system.tap(list, "Repeat all episodes");
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		system.tap(list, "Repeat off");
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
	}

	@Test
	public void rowMenuPlaysRewindsPausesAndStopsAnEpisode() {
		final Activity list = list();
		system.longPress(list, podcast.second);
		// An idle episode's menu offers only Play.
		assertEquals("Play", menu(list));
		system.tap(list, "Play");
		assertEquals(podcast.second, player.getCurrentItem().title);
		// Five seconds of main-looper time pass, so playback has moved on before Rewind.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		system.longPress(list, podcast.second);
		assertEquals("Pause Stop Rewind", menu(list));
		system.tap(list, "Rewind");
		// Rewind brings the position back under one second.
		assertTrue(player.getPosition() < 1000);
		system.longPress(list, podcast.second);
		system.tap(list, "Pause");
		assertTrue(player.isPaused());
		system.longPress(list, podcast.second);
		// Once the episode is paused, Play takes Pause's place in the menu.
		assertEquals("Play Stop Rewind", menu(list));
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void rowMenuStreamsARemoteEpisodeAndDeletesItsDownload() throws Exception {
		system.savePlaylist(podcast.number, system.serve("/remote.mp3", new byte[20000]));
		Activity list = list();
		system.longPress(list, "Remote 1");
		// A remote episode that isn't downloaded offers only Stream.
		assertEquals("Stream", menu(list));
		system.tap(list, "Stream");
		assertTrue(player.isStreaming());
		system.tap(list, "Stop");

		// From here on, the play mode downloads the episode first.
		PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		final Activity episode = system.tap(list, "Remote 1");
		system.tap(episode, "Play");
		// Leaving the episode saves the cache; 28571's list screen loads it again from that file.
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(episode);
		system.run();
		list = list();
		system.longPress(list, "Remote 1");
		// Once the download is saved, the menu adds Delete.
		assertEquals("Pause Stop Rewind Delete", menu(list));
		system.tap(list, "Delete");
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheFeedAgain() {
		final Activity list = list();
		system.tap(list, "Refresh");
		// The count is two after a single Refresh, so opening the list accounts for the first
		// expansion.
		assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
		// Expanding again leaves the same number of rows, not a doubled list.
		assertEquals(podcast.episodes, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void rowOpensTheEpisodeOnceAndGoToCurrentTrackOpensThePlayingOne() {
		final Activity list = list();
		final String position = "2 of " + podcast.episodes;
		assertEquals(position, ((TextView) system.tap(list, podcast.second).findViewById(R.id.track_text)).getText());
		// Nothing more is queued to start, so one tap opens a single episode screen.
		assertNull(shadowOf(system.app).getNextStartedActivity());
		system.longPress(list, podcast.second);
		system.tap(list, "Play");
		// Go to current track opens the playing episode, the second in the list.
		assertEquals(position, ((TextView) system.tap(list, "Go to current track").findViewById(R.id.track_text)).getText());
	}

	@Test
	public void preferencesOpen() {
		assertTrue(system.tap(list(), "Preferences") instanceof PodcastPreferences);
	}
}
