package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What only Podcast 28573's list screen does: its own track-info lookup. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28573Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28573");
	}

	/** Podcast 28573's own lookup (menu group 6): a bundled episode's info shows its title and description only. */
	@Test
	public void trackInfoShowsTheTitleAndDescriptionOfABundledEpisode() {
		final Activity list = list();
		system.trackInfo(list, 1);
		final View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Episode 2: C sharp", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A tone at 554 Hz.", ((TextView) shown.findViewById(R.id.description_text)).getText().toString());
	}
}
