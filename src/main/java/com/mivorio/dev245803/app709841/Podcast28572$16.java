/*
 * When metadata arrives, removes dialog 3, clears the pending state, fills the podcast's
 * track-info fields from the item and TrackInfo, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28572$16 implements MetaDataListener {
	final Podcast28572 podcast;
	final AudioItem item;

	Podcast28572$16(
			Podcast28572 this$0,
			AudioItem item) {
		podcast = this$0;
		this.item = item;
	}

	@Override
	public final void onMetaData(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearPendingState();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} 
		else {
			// A null TrackInfo leaves artist, album and year empty instead of keeping values from
			// an earlier track.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.resetTrackInfoViews();
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
