/*
 * Runs each podcast in ScreenHarness.PODCASTS through the same episode-screen tests, one run per
 * podcast under the parameterized runner. Each test walks from the list to an episode by its title
 * and taps controls by their labels. It then checks the episode screen's text against the
 * AudioService player taken from the same harness. A new harness is made for each test and closed
 * after it.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Each podcast's episode screen, opened from its list, as a user works it: the jobs all eleven share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisodeScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> podcasts() {
		// Each entry's toString names the podcast on the home screen, and its fields give the
		// episode titles, count, date, description and number the tests expect.
		return ScreenHarness.PODCASTS;
	}

	private final ScreenHarness system = new ScreenHarness();
	/**
	 * The player is read from the same harness the screens run in, so what a tap does shows up in
	 * these checks.
	 */
	private final AudioService player = system.service(AudioService.class);
	private final ScreenHarness.Podcast podcast;

	public PodcastEpisodeScreensTest(ScreenHarness.Podcast podcast) {
		this.podcast = podcast;
	}

	@After
	public void close() {
		system.close();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheEpisodeAndPlaysAndPausesIt() {
		final Activity episode = system.walk(podcast.toString(), podcast.second);
		assertEquals(podcast.second, text(episode, R.id.title_text));
		// The track line counts from 1, so the second episode reads 2 of the count.
		assertEquals("2 of " + podcast.episodes, text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).contains("2024"));
		assertEquals(podcast.secondDescription, text(episode, R.id.description_text));
		// The bundled episode shows a total time of one second.
		assertEquals("0:01", text(episode, R.id.time_total));
		system.tap(episode, "Play");
		assertEquals(podcast.second, player.getCurrentItem().title);
		assertEquals("Playing", text(episode, R.id.status_text));
		// While the episode plays, the Play button is hidden.
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		system.tap(episode, "Pause");
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
	}

	@Test
	public void seekBarSeeksAndRewindAndStopReachThePlayer() {
		final Activity episode = system.walk(podcast.toString(), podcast.first);
		system.tap(episode, "Play");
		// Drags the seek bar to 30000 ms, and the player's position must then reach at least that.
		system.drag((SeekBar) episode.findViewById(R.id.seekbar), 30000);
		assertTrue(player.getPosition() >= 30000);
		system.tap(episode, "Rewind");
		assertTrue(player.getPosition() < 30000);
		// The newest episode is the bundled episode<count>.mp3.
		assertEquals(0, system.service(AudioCacheService.class).getInt("episode" + podcast.episodes + ".mp3"));
		system.tap(episode, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void streamsARemoteEpisode() throws Exception {
		// The saved playlist holds one served remote file, shown as Remote 1.
		system.savePlaylist(podcast.number, system.serve("/remote.mp3", new byte[20000]));
		final Activity episode = system.walk(podcast.toString(), "Remote 1");
		system.tap(episode, "Play");
		assertTrue(player.isStreaming());
		assertEquals("Playing", text(episode, R.id.status_text));
	}

	@Test
	public void downloadsFirstWhenThePlayModeAsksThenPlaysAndDeletesTheFile() throws Exception {
		// commit writes the play mode before the screen is opened and reads it.
		PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		system.savePlaylist(podcast.number, system.serve("/remote.mp3", new byte[20000]));
		final Activity episode = system.walk(podcast.toString(), "Remote 1");
		final List<String> shown = new ArrayList<>();
		((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		system.tap(episode, "Play");
		// 20000 bytes show as 20 kB both as received and as total, and the recorded texts become
		// the assert's message if it fails.
		assertTrue(shown.toString(), shown.contains("Downloading 20 kB of 20 kB"));
		assertTrue(player.isPlayingFromCache());
		assertEquals("Playing", text(episode, R.id.status_text));

		// The long press on Pause is what offers Delete for the downloaded file.
		system.longPress(episode, "Pause");
		system.tap(episode, "Delete");
		assertEquals("Deleted", text(episode, R.id.status_text));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackShowsThePlayingEpisode() {
		final Activity list = system.walk(podcast.toString());
		system.longPress(list, podcast.second);
		system.tap(list, "Play");
		// The first episode is opened while the second plays, so going to the current track has to
		// switch the screen.
		final Activity episode = system.tap(list, podcast.first);
		system.tap(episode, "Go to current track");
		assertEquals(podcast.second, text(episode, R.id.title_text));
	}

	@Test
	public void preferencesOpen() {
		assertTrue(system.tap(system.walk(podcast.toString(), podcast.first), "Preferences") instanceof PodcastPreferences);
	}
}
