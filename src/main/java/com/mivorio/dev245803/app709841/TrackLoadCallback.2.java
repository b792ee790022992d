/*
 * Download listener for one item: a finished download is passed with that item to showTrackInfo,
 * while errors only record the response body.
 */
package com.mivorio.dev245803.app709841;

final class TrackLoadCallback implements Downloads.DownloadListener {
	final Podcast28576 podcast;
	final AudioItem item;
	TrackLoadCallback(Podcast28576 p, AudioItem audioItem) {
		podcast = p;
		item = audioItem;
	}
	@Override
	public final void onComplete(DownloadResult pr) {
		podcast.showTrackInfo(item, pr);
		return;
	}
	@Override
	public final void onError(String body, int errorCode) {
		// Only codes -3 and -1 keep the body in lastBadHtml; any other code is ignored, and no
		// dialog is shown or removed here.
		switch (errorCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = body;
			break;
		}
	}
}
