/*
 * Opens the Podcast28575 list screen and checks its track info. For the second row it must show a
 * dialog with the bundled episode's title and description. Once that dialog is cancelled, asking
 * for dialog 3 directly gives a toast and no dialog.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What only Podcast 28575's list screen does: its own track-info lookup. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28575Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28575");
	}

	/** The track-info lookup through this podcast's own listeners (TrackInfoCallback, TrackInfoErrorTask). */
	@Test
	public void trackInfoShowsAnEpisodesDetailsAndToastsWithoutOne() {
		final Activity list = list();
		system.trackInfo(list, 1);
		final Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("Episode 1: A", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A tone at 440 Hz.", ((TextView) shown.findViewById(R.id.description_text)).getText().toString());
		// The dialog is cancelled before dialog 3 is asked for again with no row chosen.
		shown.cancel();
		list.showDialog(3);
		// Runs the pending work so the lookup finishes and the toast is posted before it is read.
		system.run();
		assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
	}
}
