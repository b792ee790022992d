/*
 * Passes track info for one AudioItem to the podcast's showTrackInfo; error codes -3 and -1 store
 * the response in lastBadHtml, and others are ignored.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28572$15 implements RemoteTrackInfoTask.Listener {
	final Podcast28572 podcast;
	final AudioItem item;

	Podcast28572$15(
			Podcast28572 this$0,
			AudioItem item) {
		podcast = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String response, int code) {
		switch (code) {
		case -3:
		case -1:
			podcast.lastBadHtml = response;
			break;
		}
	}
}
