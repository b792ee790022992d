/*
 * Handles one audio item's download: a loaded track goes to Podcast28574.access$2600 along with
 * the item, error codes -3 and -1 store the HTML in lastErrorHtml, and all other codes are
 * ignored.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28574$15 implements Downloader.DownloadListener {
	final Podcast28574 this$0;
	final AudioItem val$audioItem;

	Podcast28574$15(final Podcast28574 podcast, final AudioItem audioitem) {
		this$0 = podcast;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackLoaded(final DownloadResult result) {
		Podcast28574.access$2600(this$0, val$audioItem, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		switch (code) {
		case -3:
		case -1:
			this$0.lastErrorHtml = html;
			break;
		}
	}
}
