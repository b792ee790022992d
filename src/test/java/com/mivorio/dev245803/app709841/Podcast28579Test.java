package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What only Podcast 28579's list screen does: its own track-info lookup, a live stream's included. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28579Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28579");
	}

	/** Track info (context-menu group 6): the episode's title and description; without an episode the wait just ends. */
	@Test
	public void trackInfoShowsTheEpisodeOrJustClosesWithoutOne() {
		final Podcast28579 list = (Podcast28579) list();
		system.trackInfo(list, 1);
		assertTrue(list.showingTrackInfo);
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "A tone at 554 Hz."));
		assertEquals("", list.trackInfoArtist);
		ShadowDialog.getLatestDialog().dismiss();

		list.pendingTrackItem = null;
		list.showDialog(3);
		system.run();
		assertNull(shadowOf(list).getDialogById(3));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** A live stream's track info: its title, then the song that the stream's status page names, and the status. */
	@Test
	public void trackInfoShowsALiveStreamsSongAndStatus() throws Exception {
		final Podcast28579 list = (Podcast28579) list();
		final String stream = system.serve("/7.html", "<html><body>12,1,40,100,9,128,Live song</body></html>"
				.getBytes("UTF-8")).replace("/7.html", "/;stream.mp3");
		list.pendingTrackItem = new AudioItem(AudioItem.TrackType.LIVE, stream, "Radio", "A stream.");
		list.showDialog(3);
		system.run();
		assertNotNull(ScreenHarness.find(ScreenHarness.root(list), "Radio\n\nLive song"));
		assertTrue(list.trackInfoShoutcast.startsWith("Online\nListeners: 12 (9 unique)"));
	}
}
