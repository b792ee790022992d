package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Podcast 28576's episode screen, opened from its list, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28576EpisodeTest {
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
		final Activity episode = system.walk("Podcast 28576", "Episode 2: C sharp");
		assertEquals("Episode 2: C sharp", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).contains("2024"));
		assertEquals("A tone at 554 Hz.", text(episode, R.id.description_text));
		assertEquals("0:01", text(episode, R.id.time_total));
		system.tap(episode, "Play");
		assertEquals("Episode 2: C sharp", player.getCurrentItem().title);
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		system.tap(episode, "Pause");
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
	}

	@Test
	public void seekBarSeeksAndRewindAndStopReachThePlayer() {
		final Activity episode = system.walk("Podcast 28576", "Episode 3: E");
		system.tap(episode, "Play");
		system.drag((SeekBar) episode.findViewById(R.id.seekbar), 30000);
		assertTrue(player.getPosition() >= 30000);
		system.tap(episode, "Rewind");
		assertTrue(player.getPosition() < 30000);
		assertEquals(0, system.service(AudioCacheService.class).getInt("episode3.mp3"));
		system.tap(episode, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void streamsARemoteEpisode() throws Exception {
		system.savePlaylist(28576, system.serve("/remote.mp3", new byte[20000]));
		final Activity episode = system.walk("Podcast 28576", "Remote 1");
		system.tap(episode, "Play");
		assertTrue(player.isStreaming());
		assertEquals("Playing", text(episode, R.id.status_text));
	}

	@Test
	public void downloadsFirstWhenThePlayModeAsksThenPlaysAndDeletesTheFile() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		system.savePlaylist(28576, system.serve("/remote.mp3", new byte[20000]));
		final Activity episode = system.walk("Podcast 28576", "Remote 1");
		final List<String> shown = new ArrayList<>();
		((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		system.tap(episode, "Play");
		assertTrue(shown.toString(), shown.contains("Downloading 20 kB of 20 kB"));
		assertTrue(player.isPlayingFromCache());
		assertEquals("Playing", text(episode, R.id.status_text));

		system.longPress(episode, "Pause");
		system.tap(episode, "Delete");
		assertEquals("Deleted", text(episode, R.id.status_text));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackShowsThePlayingEpisode() {
		final Activity list = system.walk("Podcast 28576");
		system.longPress(list, "Episode 2: C sharp");
		system.tap(list, "Play");
		final Activity episode = system.tap(list, "Episode 3: E");
		system.tap(episode, "Go to current track");
		assertEquals("Episode 2: C sharp", text(episode, R.id.title_text));
	}

	@Test
	public void aRecreatedScreenKeepsItsEpisode() {
		final Activity episode = system.walk("Podcast 28576", "Episode 2: C sharp");
		final Bundle state = new Bundle();
		((Podcast28576_Episode) episode).onSaveInstanceState(state);
		final Activity again = Robolectric.buildActivity(Podcast28576_Episode.class, episode.getIntent()).setup(state).get();
		assertEquals("Episode 2: C sharp", text(again, R.id.title_text));
	}

	@Test
	public void preferencesOpen() {
		assertTrue(system.tap(system.walk("Podcast 28576", "Episode 3: E"), "Preferences") instanceof PodcastPreferences);
	}
}
