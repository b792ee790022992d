/*
 * Builds a two-track remote playlist and an adapter over an AudioCacheMap that the test changes
 * directly, then reads each row's status text after binding it.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rows' state: the player's for the list's current track, the audio cache's for the others. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioCacheMap cache = new AudioCacheMap();
	private final Playlist playlist;
	private final PlaylistAdapter adapter;

	public PlaylistAdapterTest() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = "Podcast28569/podcast_playlist_709841_245803_28569";
		builder.addTracks(new String[] { "http://h/0.mp3", "http://h/1.mp3" }, new String[] { "Zero", "One" },
				new String[] { "", "" }, new String[] { "remote", "remote" });
		playlist = builder.build();
		// The adapter reads the same map the test writes, so setType calls show up on the next
		// bind.
		adapter = new PlaylistAdapter(app, null, null, playlist, cache, R.layout.podcast_list_row_podcast28569);
	}

	private String state(int row) {
		// A fresh holder per call, created with a FrameLayout parent and bound to the row, so each
		// read reflects the current state.
		final PlaylistAdapter.ItemHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
		adapter.onBindViewHolder(holder, row);
		return holder.status.getText().toString();
	}

	@Test
	public void rowsShowThePlayersStateForTheCurrentTrackAndTheCachesForTheOthers() {
		cache.setType("http://h/0.mp3", CacheItem.CacheState.STREAMING);
		cache.setType("http://h/1.mp3", CacheItem.CacheState.DOWNLOADED);
		playlist.setCurrentIndex(0);
		playlist.playbackState = AudioService.PlaybackState.Playing;
		assertEquals("Streaming", state(0));
		assertEquals("Downloaded", state(1));
		// Row 0, the current track, shows "Buffering…" while Preparing and "Streaming" again once
		// Stopped.
		playlist.playbackState = AudioService.PlaybackState.Preparing;
		assertEquals("Buffering…", state(0));
		playlist.playbackState = AudioService.PlaybackState.Stopped;
		assertEquals("Streaming", state(0));
		// With no data store set, the status is empty even for the current row.
		adapter.setDataStore(null);
		assertEquals("", state(0));
	}
}
