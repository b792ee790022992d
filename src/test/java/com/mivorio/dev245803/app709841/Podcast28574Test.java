package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What only Podcast 28574's list screen does: its own track-info lookup. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28574Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28574");
	}

	/** Track info (context-menu group 6): the episode's details, or a short toast when no episode is pending. */
	@Test
	public void trackInfoShowsTheEpisodeOrSaysNoEpisodeWasSelected() {
		final Podcast28574 list = (Podcast28574) list();
		system.trackInfo(list, 1);
		assertTrue(list.showingTrackInfo);
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "A tone at 554 Hz."));
		ShadowDialog.getLatestDialog().dismiss();

		list.pendingTrackItem = null;
		list.showDialog(3);
		system.run();
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
	}
}
