package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Podcast 28570's episode screen, opened from its list, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28570EpisodeTest {
	private final ScreenHarness system = new ScreenHarness();
	private final AudioService player = system.service(AudioService.class);

	@After
	public void close() {
		system.close();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheEpisodeAndPlaysAndPausesIt() {
		final Activity episode = system.walk("Podcast 28570", "Episode 1: G");
		assertEquals("Episode 1: G", text(episode, R.id.title_text));
		assertEquals("2 of 2", text(episode, R.id.track_text));
		assertEquals("A tone at 392 Hz.", text(episode, R.id.description_text));
		system.tap(episode, "Play");
		assertEquals("Episode 1: G", player.getCurrentItem().title);
		assertEquals("Playing", text(episode, R.id.status_text));
		system.tap(episode, "Pause");
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
	}

	@Test
	public void seekBarSeeksAndRewindAndStopReachThePlayer() {
		final Activity episode = system.walk("Podcast 28570", "Episode 2: B");
		system.tap(episode, "Play");
		system.drag((SeekBar) episode.findViewById(R.id.seekbar), 30000);
		assertTrue(player.getPosition() >= 30000);
		system.tap(episode, "Rewind");
		assertTrue(player.getPosition() < 30000);
		system.tap(episode, "Stop");
		assertTrue(player.isStopped());
		assertTrue(system.tap(episode, "Preferences") instanceof PodcastPreferences);
	}

	@Test
	public void streamsARemoteEpisode() throws Exception {
		system.savePlaylist(28570, system.serve("/remote.mp3", new byte[20000]));
		final Activity episode = system.walk("Podcast 28570", "Remote 1");
		system.tap(episode, "Play");
		assertTrue(player.isStreaming());
		assertEquals("Playing", text(episode, R.id.status_text));
	}

	@Test
	public void downloadsFirstWhenThePlayModeAsksThenPlaysAndDeletesTheFile() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		system.savePlaylist(28570, system.serve("/remote.mp3", new byte[20000]));
		final Activity episode = system.walk("Podcast 28570", "Remote 1");
		system.tap(episode, "Play");
		assertTrue(player.isPlayingFromCache());
		system.longPress(episode, "Pause");
		system.tap(episode, "Delete");
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}
}
