/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and clearing
 * the pending state; the other track-info fields are blanked.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28572$17 implements Runnable {
	final Podcast28572 podcast;
	final AudioItem item;

	Podcast28572$17(
			Podcast28572 this$0,
			AudioItem item) {
		podcast = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearPendingState();
		// The views are reset before the fields are set and refreshed afterwards.
		podcast.resetTrackInfoViews();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
