/*
 * Reads an audio file's tags on a background thread with MediaMetadataRetriever, packs them into a
 * TrackInfo, and hands it to the listener on the UI thread in onPostExecute. Cancelling clears the
 * listener, so no late result reaches it.
 */
package com.mivorio.dev245803.app709841;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its path or its http(s) address, and tells the
 * listener; TrackInfo.empty() when they cannot be read. A cancelled task tells nothing.
 */
public final class FileTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
	private MetaDataListener listener;

	public FileTrackInfoTask(MetaDataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (paths[0].contains("://")) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			// The artist is read first so that the album artist can stand in when the artist tag
			// is missing.
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return new TrackInfo.Builder()
					.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(artist != null ? artist
							: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			try {
				// Runs on success and failure alike, so the retriever's resources are always
				// released.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// With the listener cleared, the check in onPostExecute blocks any result that still
		// arrives.
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (!isCancelled() && listener != null) {
			listener.onMetaDataLoaded(trackInfo);
		}
	}
}
