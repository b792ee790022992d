package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Podcast 28571: its playlist manager, and its list screen reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28571Test {
	private static final String P = "com.mivorio.dev245803.app709841.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private static final String FILE = "Podcast28571_playlist.json";
	private final ScreenHarness system = new ScreenHarness();
	private final AudioService player = system.service(AudioService.class);

	@After
	public void close() {
		system.close();
	}

	/** Runs the intent on a new manager and returns the broadcast it sent last. */
	private Intent run(Intent intent) {
		Robolectric.buildService(Podcast28571_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		final List<Intent> sent = shadowOf(system.app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static Intent intent(String action) {
		return new Intent(P + "Podcast28571.PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Activity list() {
		return system.walk("Podcast 28571");
	}

	/** The cache or player state shown in the row of the episode. */
	private static String state(Activity list, String title) {
		final View row = (View) ScreenHarness.find(list.findViewById(R.id.recycler), title).getParent();
		return ((TextView) row.findViewById(R.id.status_text)).getText().toString();
	}

	/** The entries of the context menu that shows. */
	private static String menu(Activity screen) {
		final StringBuilder entries = new StringBuilder();
		for (String entry : new String[] { "Play", "Stream", "Pause", "Stop", "Rewind", "Delete", "Download",
				"Download and play", "Cancel download", "Share" }) {
			if (ScreenHarness.find(ScreenHarness.root(screen), entry) != null) entries.append(entry).append(' ');
		}
		return entries.toString().trim();
	}

	/** Chooses the track-info entry (group 6) for the row, as the context menu hands it on. */
	private String trackInfo(Activity list, int row) {
		list.onContextItemSelected(new RoboMenu(list).add(6, row, 0, "Track info"));
		system.run();
		final View dialog = ScreenHarness.root(list);
		return (dialog.findViewById(R.id.title_text) == null) ? ShadowToast.getTextOfLatestToast()
				: ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.year_text)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
	}

	@Test
	public void managerExpandsTheBundledFeedSavesAndLoadsItBack() {
		final Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(system.app);
		settings.folder = "Podcast28571/podcast_playlist_709841_245803_28571";
		Podcast28571_PlaylistManager.setCurrentPlaylist(settings.build());
		final Intent sent = run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28571_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28571_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28571_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28571_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(P + "Podcast28571.PlaylistManager.broadcast.PLAYLIST_SAVED", sent.getAction());
		final Playlist expanded = Podcast28571_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Episode 3: E", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).isAsset());

		Podcast28571_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(P + "Podcast28571.PlaylistManager.broadcast.PLAYLIST_LOADED", run(intent("LOAD")).getAction());
		assertEquals(PlaylistStatus.FRESH, Podcast28571_PlaylistManager.getStatus(system.app));
		assertTrue(Podcast28571_PlaylistManager.getCurrentPlaylist().matches(expanded));
	}

	@Test
	public void listsTheBundledEpisodes() {
		final RecyclerView rows = (RecyclerView) list().findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		assertTrue(((TextView) ((View) ScreenHarness.find(rows, "Episode 3: E").getParent())
				.findViewById(R.id.date_text)).getText().toString().contains("2024"));
	}

	@Test
	public void buttonsPlayPauseSkipAndStop() {
		final Activity list = list();
		system.tap(list, "Play");
		assertEquals("Episode 3: E", player.getCurrentItem().title);
		assertEquals("Playing", state(list, "Episode 3: E"));
		system.tap(list, "Pause");
		assertEquals("Paused", state(list, "Episode 3: E"));
		system.tap(list, "Next");
		assertEquals("Episode 2: C sharp", player.getCurrentItem().title);
		system.tap(list, "Prev");
		assertEquals("Episode 3: E", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatButtonRepeatsTheEpisodeAndShuffleStaysOff() {
		final Activity list = list();
		system.tap(list, "Repeat");
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
		system.tap(list, "Shuffle");
		system.tap(list, "Shuffle on");
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
		system.tap(list, "Repeat all episodes");
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		system.tap(list, "Repeat off");
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
	}

	@Test
	public void rowMenuPlaysRewindsPausesAndStopsAnEpisode() {
		final Activity list = list();
		system.longPress(list, "Episode 2: C sharp");
		assertEquals("Play", menu(list));
		system.tap(list, "Play");
		assertEquals("Episode 2: C sharp", player.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		system.longPress(list, "Episode 2: C sharp");
		assertEquals("Pause Stop Rewind", menu(list));
		system.tap(list, "Rewind");
		assertTrue(player.getPosition() < 1000);
		system.longPress(list, "Episode 2: C sharp");
		system.tap(list, "Pause");
		assertTrue(player.isPaused());
		system.longPress(list, "Episode 2: C sharp");
		system.tap(list, "Stop");
		assertTrue(player.isStopped());
	}

	@Test
	public void rowMenuStreamsARemoteEpisodeAndDeletesItsDownload() throws Exception {
		system.savePlaylist(28571, system.serve("/remote.mp3", new byte[20000]));
		Activity list = list();
		system.longPress(list, "Remote 1");
		assertEquals("Stream", menu(list));
		system.tap(list, "Stream");
		assertTrue(player.isStreaming());
		system.tap(list, "Stop");

		PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		final Podcast28571_Episode episode = (Podcast28571_Episode) system.tap(list, "Remote 1");
		system.tap(episode, "Play");
		// Leaving the episode saves the cache, which the list screen loads again.
		episode.onStop();
		system.run();
		list = list();
		system.longPress(list, "Remote 1");
		assertEquals("Pause Stop Rewind Delete", menu(list));
		system.tap(list, "Delete");
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheFeedAgain() {
		final Activity list = list();
		system.tap(list, "Refresh");
		int expanded = 0;
		for (Intent sent : shadowOf(system.app).getBroadcastIntents()) {
			if (sent.getAction().endsWith("Podcast28571.PlaylistManager.broadcast.PLAYLIST_EXPANDED")) expanded++;
		}
		assertEquals(2, expanded);
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void rowOpensTheEpisodeOnceAndGoToCurrentTrackOpensThePlayingOne() {
		final Activity list = list();
		assertEquals("2 of 3", ((TextView) system.tap(list, "Episode 2: C sharp").findViewById(R.id.track_text)).getText());
		assertNull(shadowOf(system.app).getNextStartedActivity());
		system.longPress(list, "Episode 2: C sharp");
		system.tap(list, "Play");
		assertEquals("2 of 3", ((TextView) system.tap(list, "Go to current track").findViewById(R.id.track_text)).getText());
	}

	@Test
	public void preferencesOpen() {
		assertTrue(system.tap(list(), "Preferences") instanceof PodcastPreferences);
	}

	@Test
	public void trackInfoShowsALiveStreamsSongAndBitrateOrAnError() throws Exception {
		final String stream = system.serve("/7.html",
				"<html><body>12,1,40,100,9,128,Tom &amp; Jerry</body></html>".getBytes("UTF-8")).replace("/7.html", "/;");
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
		builder.folder = "Podcast28571/podcast_playlist_709841_245803_28571";
		builder.addTracks(new String[] { stream, "http://127.0.0.1:1/;" }, new String[] { "Live 1", "Live 2" },
				new String[] { "On air", "Off air" }, new String[] { "live", "live" });
		new Playlist.PlaylistLoader(builder.build()).save(system.app, FILE);
		final Activity list = list();
		assertEquals("Live 1||Tom & Jerry\nBitrate: 128 kbps", trackInfo(list, 0));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Unable to get the track's details", trackInfo(list, 1));
	}

	@Test
	public void trackInfoShowsAFilesTagsWithYearAndDurationOrAnError() throws Exception {
		final String good = system.serve("/good.mp3", new byte[1000]);
		final String bad = system.serve("/bad.mp3", new byte[1000]);
		ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(bad),
				new IllegalArgumentException());
		system.savePlaylist(28571, good, bad);
		final Activity list = list();
		assertEquals("Tone|2024, 1:05|", trackInfo(list, 0));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Unable to get the track's details", trackInfo(list, 1));
	}
}
