/*
 * Runnable that shows the track-info dialog for an item using only its own title and description.
 * It first removes dialog 3 and clears the loading state, then fills the host's fields and shows
 * dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoFallbackRunnable implements Runnable {
	final Podcast28576 podcast;
	final AudioItem item;
	TrackInfoFallbackRunnable(Podcast28576 p, AudioItem audioItem) {
		podcast = p;
		item = audioItem;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		// Empty strings overwrite any artist, album, year or shoutcast values left from a track
		// shown earlier.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoFields();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
