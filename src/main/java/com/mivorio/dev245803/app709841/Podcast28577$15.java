/*
 * Listener for a remote track-info request on one audio item: on success it shows the track-info
 * dialog with the result; error codes -3 and -1 keep the message in podcast.lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28577$15
	implements RemoteTrackInfoTask.Listener {
    Podcast28577$15(Podcast28577 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onComplete(ShoutcastInfo info) {
        podcast.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                podcast.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

    final AudioItem    		item;

    final Podcast28577    podcast;
}
