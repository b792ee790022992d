/*
 * Listener for a remote track lookup: on success it hands the item and the received info to the
 * Podcast28578 dialog method.
 */
package com.mivorio.dev245803.app709841;

final class TrackLookupCallback implements RemoteTrackInfoTask.Listener {
    // Outer Class
    final Podcast28578 podcast;
    // Fields
    final AudioItem item;

    // Constructor

    TrackLookupCallback(Podcast28578 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        podcast.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String message, int cause) {
        // Only cause codes -3 and -1 keep the error message in lastBadHtml; every other cause is
        // ignored.
        switch (cause) {
            default:
                break;
            case -3:
            case -1:
                podcast.lastBadHtml = message;
                break;
        }
    }
}
