/*
 * Removes dialog 3 and shows dialog 2 using only the audio item's title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28574$17 implements Runnable {
	final Podcast28574 this$0;
	final AudioItem val$audioItem;

	Podcast28574$17(final Podcast28574 podcast, final AudioItem audioitem) {
		this$0 = podcast;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Podcast28574.access$4600(this$0);
		// Here both access calls run before the fields are set.
		Podcast28574.access$4800(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Podcast28574.access$4400(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
