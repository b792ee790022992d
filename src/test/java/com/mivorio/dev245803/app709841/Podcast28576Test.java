package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Podcast 28576's list screen, reached from the home screen, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28576Test {
	private final ScreenHarness system = new ScreenHarness();
	private final AudioService player = system.service(AudioService.class);

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28576");
	}

	/** The cache or player state shown in the row of the episode. */
	private static String state(Activity list, String title) {
		final View row = (View) ScreenHarness.find(list.findViewById(R.id.recycler), title).getParent();
		return ((TextView) row.findViewById(R.id.status_text)).getText().toString();
	}

	/** The entries of the context menu that shows. */
	private static String menu(Activity screen) {
		final StringBuilder entries = new StringBuilder();
		for (String entry : new String[] { "Play", "Stream", "Pause", "Stop", "Rewind", "Delete", "Download",
				"Download and play", "Cancel download", "Share" }) {
			if (ScreenHarness.find(ScreenHarness.root(screen), entry) != null) entries.append(entry).append(' ');
		}
		return entries.toString().trim();
	}

	@Test
	public void listsTheBundledEpisodes() {
		final RecyclerView rows = (RecyclerView) list().findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		assertTrue(((TextView) ((View) ScreenHarness.find(rows, "Episode 3: E").getParent())
				.findViewById(R.id.date_text)).getText().toString().contains("2024"));
	}

	@Test
	public void buttonsPlayPauseSkipAndStop() {
		final Activity list = list();
		system.tap(list, "Play");
		assertEquals("Episode 3: E", player.getCurrentItem().title);
		assertEquals("Playing", state(list, "Episode 3: E"));
		system.tap(list, "Pause");
		assertEquals("Paused", state(list, "Episode 3: E"));
		system.tap(list, "Next");
		assertEquals("Episode 2: C sharp", player.getCurrentItem().title);
		system.tap(list, "Prev");
		assertEquals("Episode 3: E", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatButtonRepeatsTheEpisodeAndShuffleStaysOff() {
		final Activity list = list();
		system.tap(list, "Repeat");
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
		system.tap(list, "Shuffle");
		system.tap(list, "Shuffle on");
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
		system.tap(list, "Repeat all episodes");
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		system.tap(list, "Repeat off");
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
	}

	@Test
	public void rowMenuPlaysRewindsPausesAndStopsAnEpisode() {
		final Activity list = list();
		system.longPress(list, "Episode 2: C sharp");
		assertEquals("Play", menu(list));
		system.tap(list, "Play");
		assertEquals("Episode 2: C sharp", player.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		system.longPress(list, "Episode 2: C sharp");
		assertEquals("Pause Stop Rewind", menu(list));
		system.tap(list, "Rewind");
		assertTrue(player.getPosition() < 1000);
		system.longPress(list, "Episode 2: C sharp");
		system.tap(list, "Pause");
		assertTrue(player.isPaused());
		system.longPress(list, "Episode 2: C sharp");
		assertEquals("Play Stop Rewind", menu(list));
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void rowMenuStreamsARemoteEpisodeAndDeletesItsDownload() throws Exception {
		system.savePlaylist(28576, system.serve("/remote.mp3", new byte[20000]));
		Activity list = list();
		system.longPress(list, "Remote 1");
		assertEquals("Stream", menu(list));
		system.tap(list, "Stream");
		assertTrue(player.isStreaming());
		system.tap(list, "Stop");

		PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		system.tap(system.tap(list, "Remote 1"), "Play");
		list = list();
		system.longPress(list, "Remote 1");
		assertEquals("Pause Stop Rewind Delete", menu(list));
		system.tap(list, "Delete");
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheFeedAgain() {
		final Activity list = list();
		system.tap(list, "Refresh");
		int expanded = 0;
		for (Intent sent : shadowOf(system.app).getBroadcastIntents()) {
			if (sent.getAction().endsWith("Podcast28576.PlaylistManager.broadcast.PLAYLIST_EXPANDED")) expanded++;
		}
		assertEquals(2, expanded);
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void rowOpensTheEpisodeOnceAndGoToCurrentTrackOpensThePlayingOne() {
		final Activity list = list();
		assertEquals("2 of 3", ((TextView) system.tap(list, "Episode 2: C sharp").findViewById(R.id.track_text)).getText());
		assertNull(shadowOf(system.app).getNextStartedActivity());
		system.longPress(list, "Episode 2: C sharp");
		system.tap(list, "Play");
		assertEquals("2 of 3", ((TextView) system.tap(list, "Go to current track").findViewById(R.id.track_text)).getText());
	}

	/** Track info (the row menu's group 6): the episode's title and description, its bundled file's tags. */
	@Test
	public void trackInfoShowsTheEpisode() {
		final Activity list = list();
		final RoboMenuItem entry = new RoboMenuItem(0);
		entry.setGroupId(6);
		list.onContextItemSelected(entry);
		system.run();
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "A tone at 659 Hz."));
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "Episode 3: E"));
	}

	@Test
	public void preferencesOpen() {
		assertTrue(system.tap(list(), "Preferences") instanceof PodcastPreferences);
	}
}
