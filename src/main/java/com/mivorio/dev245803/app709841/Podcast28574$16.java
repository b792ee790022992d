/*
 * When metadata arrives for one audio item, removes dialog 3, fills the owner's track-info fields
 * and then shows dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28574$16 implements MetaDataListener {
	final Podcast28574 this$0;
	final AudioItem val$audioItem;

	Podcast28574$16(final Podcast28574 podcast, final AudioItem audioitem) {
		this$0 = podcast;
		val$audioItem = audioitem;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		this$0.removeDialog(3);
		Podcast28574.access$4600(this$0);
		this$0.trackInfoTitle = val$audioItem.title;

		// A null info still opens the dialog, with artist, album and year left blank; the title
		// and description always come from the audio item.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Podcast28574.access$4400(this$0);
		this$0.showingTrackInfo = true;
		Podcast28574.access$4800(this$0);
		this$0.showDialog(2);
	}
}
