/*
 * Saves playlists of live streams or served files for the Podcast28571 list screen, opens it, and
 * reads what a row's track info gives. The helper asks the harness for a row's info. It then reads
 * the dialog's title, year and stream lines joined by bars, or the latest toast when no info
 * dialog shows. A live stream's info comes from a served status page, and a file's from tags set
 * on the shadow metadata retriever. In each test the second row ends in the error toast.
 */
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
import org.robolectric.shadows.ShadowToast;

/** What only Podcast 28571's list screen does: its track info, through Bad7Parser for a live stream and AudioTags for a file. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28571Test {
	/**
	 * The list screen loads its playlist from this file name, so a playlist saved under it before
	 * the screen opens is what the rows show.
	 */
	private static final String FILE = "Podcast28571_playlist.json";

	private final ScreenHarness system = new ScreenHarness();

	@After
	public void close() {
		system.close();
	}

	private Activity list() {
		return system.walk("Podcast 28571");
	}

	/** What the row's track info shows: its dialog's title, year and stream lines, or else the toast. */
	private String trackInfo(Activity list, int row) {
		system.trackInfo(list, row);
		final View dialog = ScreenHarness.root(list);
		// With no title view there is no info dialog up, so the toast is read instead.
		return (dialog.findViewById(R.id.title_text) == null) ? ShadowToast.getTextOfLatestToast()
				: ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.year_text)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
	}

	@Test
	public void trackInfoShowsALiveStreamsSongAndBitrateOrAnError() throws Exception {
		final String stream = system.serve("/7.html",
				"<html><body>12,1,40,100,9,128,Tom &amp; Jerry</body></html>".getBytes("UTF-8")).replace("/7.html", "/;");
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
		builder.folder = "Podcast28571/podcast_playlist_709841_245803_28571";
		// The second stream points at port 1 on the loopback host, where its lookup is expected to
		// fail.
		builder.addTracks(new String[] { stream, "http://127.0.0.1:1/;" }, new String[] { "Live 1", "Live 2" },
				new String[] { "On air", "Off air" }, new String[] { "live", "live" });
		new Playlist.PlaylistLoader(builder.build()).save(system.app, FILE);
		final Activity list = list();
		// The year line is empty for a stream, and the stream line holds the song, with its &amp;
		// turned into &, followed by the page's bitrate.
		assertEquals("Live 1||Tom & Jerry\nBitrate: 128 kbps", trackInfo(list, 0));
		// The first dialog is dismissed so that the next lookup's result is the one read.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Unable to get the track's details", trackInfo(list, 1));
	}

	@Test
	public void trackInfoShowsAFilesTagsWithYearAndDurationOrAnError() throws Exception {
		final String good = system.serve("/good.mp3", new byte[1000]);
		final String bad = system.serve("/bad.mp3", new byte[1000]);
		ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// The duration is in milliseconds: 65000 shows as 1:05 next to the year.
		ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		// Reading the bad file throws, which must end in the error toast.
		ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(bad),
				new IllegalArgumentException());
		system.savePlaylist(28571, good, bad);
		final Activity list = list();
		assertEquals("Tone|2024, 1:05|", trackInfo(list, 0));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Unable to get the track's details", trackInfo(list, 1));
	}
}
