package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Podcast 28570's list screen, reached from the home screen, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28570Test {
	private final ScreenHarness system = new ScreenHarness();
	private final AudioService player = system.service(AudioService.class);

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28570");
	}

	private static String state(Activity list, String title) {
		final View row = (View) ScreenHarness.find(list.findViewById(R.id.recycler), title).getParent();
		return ((TextView) row.findViewById(R.id.status_text)).getText().toString();
	}

	private static boolean shows(Activity screen, String text) {
		return ScreenHarness.find(ScreenHarness.root(screen), text) != null;
	}

	private int broadcasts(String name) {
		int count = 0;
		for (Intent sent : shadowOf(system.app).getBroadcastIntents()) {
			if (sent.getAction().endsWith("Podcast28570.PlaylistManager.broadcast." + name)) count++;
		}
		return count;
	}

	@Test
	public void listsTheBundledEpisodesThenLoadsTheSavedListAndRefreshExpandsAgain() {
		list();
		assertEquals(1, broadcasts("PLAYLIST_SAVED"));
		final Activity list = list();
		assertEquals(1, broadcasts("PLAYLIST_LOADED"));
		final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(2, rows.getAdapter().getItemCount());
		assertEquals("Dec 10, 2024", ((TextView) ((View) ScreenHarness.find(rows, "Episode 2: B").getParent())
				.findViewById(R.id.date_text)).getText().toString());
		system.tap(list, "Refresh");
		assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(2, rows.getAdapter().getItemCount());
	}

	@Test
	public void buttonsPlayPauseSkipAndStop() {
		final Activity list = list();
		system.tap(list, "Play");
		assertEquals("Episode 2: B", player.getCurrentItem().title);
		assertEquals("Playing", state(list, "Episode 2: B"));
		system.tap(list, "Pause");
		assertEquals("Paused", state(list, "Episode 2: B"));
		system.tap(list, "Next");
		assertEquals("Episode 1: G", player.getCurrentItem().title);
		system.tap(list, "Prev");
		assertEquals("Episode 2: B", player.getCurrentItem().title);
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatAndShuffleModesReachThePlayer() {
		final Activity list = list();
		system.tap(list, "Repeat");
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		system.tap(list, "Shuffle");
		system.tap(list, "Shuffle on");
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
		system.tap(list, "Repeat all episodes");
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
	}

	@Test
	public void rowMenuPlaysRewindsPausesAndStopsAnEpisode() {
		final Activity list = list();
		system.longPress(list, "Episode 1: G");
		system.tap(list, "Play");
		assertEquals("Episode 1: G", player.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		system.longPress(list, "Episode 1: G");
		system.tap(list, "Rewind");
		assertTrue(player.getPosition() < 1000);
		system.longPress(list, "Episode 1: G");
		system.tap(list, "Pause");
		assertTrue(player.isPaused());
		system.longPress(list, "Episode 1: G");
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void rowOpensTheEpisodeAndGoToCurrentTrackOpensThePlayingOne() {
		final Activity list = list();
		assertEquals("2 of 2", ((TextView) system.tap(list, "Episode 1: G").findViewById(R.id.track_text)).getText());
		system.longPress(list, "Episode 2: B");
		system.tap(list, "Play");
		assertEquals("1 of 2", ((TextView) system.tap(list, "Go to current track").findViewById(R.id.track_text)).getText());
		assertTrue(system.tap(list, "Preferences") instanceof PodcastPreferences);
	}

	@Test
	public void trackInfoErrorsShowInTheErrorDialog() throws Exception {
		final Podcast28570 list = (Podcast28570) list();
		list.pendingTrack = null;
		list.showDialog(3);
		system.run();
		assertTrue(shows(list, "Cannot get the track information.\n\nThe track to get information for was not found."));

		// A live stream whose server has no status page: the stream's address is the detail, and a
		// second look-up of the same address shows the episode without stream info.
		final String address = system.serve("/live", new byte[0]);
		list.pendingTrack = new AudioItem(AudioItem.TrackType.LIVE, address, "Live", "On air");
		list.showDialog(3);
		system.run();
		assertTrue(shows(list, "Cannot get the track information.\n\n" + address));
		list.pendingTrack = new AudioItem(AudioItem.TrackType.LIVE, address, "Live", "On air");
		list.showDialog(3);
		system.run();
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "On air"));
	}
}
