/*
 * Callback that passes a loaded TrackInfo, with the AudioItem it was requested for, to
 * Podcast28579.onTrackInfoLoaded.
 */
package com.mivorio.dev245803.app709841;

final class TrackDownloadListener implements TrackInfoLoader.Callback {
    final Podcast28579 owner;
    final AudioItem item;

    TrackDownloadListener(Podcast28579 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Podcast28579.onTrackInfoLoaded(this.owner, this.item, trackInfo);
    }
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in the owner's lastBadHtml; any other error code
        // is ignored.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = message;
                break;
        }
    }
}
