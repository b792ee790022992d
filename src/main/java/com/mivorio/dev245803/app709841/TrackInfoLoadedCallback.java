/*
 * Metadata listener that fills the host's track-info fields once metadata arrives, then shows
 * dialog 2. Title and description always come from the stored AudioItem; artist, album and year
 * come from the loaded TrackInfo when there is one.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoLoadedCallback implements MetaDataListener {
	final Podcast28576 podcast;
	final AudioItem item;
	TrackInfoLoadedCallback(Podcast28576 p, AudioItem audioItem) {
		podcast = p;
		item = audioItem;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		podcast.trackInfoTitle = item.title;
		// A null result is treated as missing metadata: those fields become empty strings, so the
		// dialog still opens with just the title and description.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoFields();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
