package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What only Podcast 28578's list screen does: its track info, falling back to the title when the tags can't be read. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28578Test {
	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28578");
	}

	/** The track info (menu group 6) of the episode at the index, as its dialog shows it. */
	private View trackInfo(Activity list, int episode) {
		system.trackInfo(list, episode);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** An episode's tags show; where they can't be read, Podcast 28578's own error path shows its title and description only. */
	@Test
	public void trackInfoShowsTheTagsOrFallsBackToTheTitleAndDescription() throws Exception {
		final String tagged = system.serve("/tagged.mp3", new byte[20000]);
		final String broken = system.serve("/broken.mp3", new byte[20000]);
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		system.savePlaylist(28578, tagged, broken);
		final Activity list = list();
		assertEquals("Tone Band", ((TextView) trackInfo(list, 0).findViewById(R.id.artist_text)).getText().toString());
		list.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it.
		final View shown = trackInfo(list, 1);
		assertEquals("Remote 2", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Remote 2", ((TextView) shown.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, shown.findViewById(R.id.artist_text).getVisibility());
	}
}
