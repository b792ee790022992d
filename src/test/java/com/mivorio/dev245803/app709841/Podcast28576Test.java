package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What only Podcast 28576's screens do: its list's track info, and its episode screen's saved state. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28576Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	/** Track info (the row menu's group 6): the episode's title and description, its bundled file's tags. */
	@Test
	public void trackInfoShowsTheEpisode() {
		final Activity list = system.walk("Podcast 28576");
		system.trackInfo(list, 0);
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "A tone at 659 Hz."));
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "Episode 3: E"));
	}

	@Test
	public void aRecreatedScreenKeepsItsEpisode() {
		final Activity episode = system.walk("Podcast 28576", "Episode 2: C sharp");
		final Bundle state = new Bundle();
		((Podcast28576_Episode) episode).onSaveInstanceState(state);
		final Activity again = Robolectric.buildActivity(Podcast28576_Episode.class, episode.getIntent()).setup(state).get();
		assertEquals("Episode 2: C sharp", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
	}
}
