package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What only Podcast 28570's list screen does: its track-info errors show in the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28570Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28570");
	}

	private static boolean shows(Activity screen, String text) {
		return ScreenHarness.find(ScreenHarness.root(screen), text) != null;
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
