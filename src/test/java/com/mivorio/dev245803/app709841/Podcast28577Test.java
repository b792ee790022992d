/*
 * Saves a two-track playlist for the Podcast28577 list screen, a bundled asset and a served live
 * stream, then asks each row for its track info. The asset shows its description in a dialog. The
 * live stream's failure, and a request with no track selected, each put their message in the
 * screen's track title line instead.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What only Podcast 28577's list screen does: its track info, with its errors in the status line. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28577Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28577");
	}

	/** Track info (command 6 of a row): the dialog, or this podcast's errors in the status line. */
	@Test
	public void trackInfoShowsTheDialogOrTellsItsErrorInTheStatusLine() throws Exception {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
		builder.folder = "Podcast28577/podcast_playlist_709841_245803_28577";
		// The live stream is served as one byte with no status page, and its lookup is expected to
		// fail.
		builder.addTracks(new String[] { "episode1.mp3", system.serve("/live", new byte[1]) },
				new String[] { "Tone", "Live" }, new String[] { "A tone.", "" }, new String[] { "asset", "live" });
		new Playlist.PlaylistLoader(builder.build()).save(system.app, "Podcast28577_playlist.json");
		final Activity list = list();
		system.trackInfo(list, 0);
		assertTrue(ScreenHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "A tone.") != null);

		system.trackInfo(list, 1);
		// The failure is written into the track title view of the list screen itself, not into a
		// dialog.
		assertEquals("Could not get the track info.", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
		// Asked for dialog 3 straight after the failure, the screen reports that no track is
		// selected.
		list.showDialog(3);
		system.run();
		assertEquals("No track selected.", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
	}
}
