/*
 * Handles the download result for one audio item: a finished result goes to
 * Podcast28571.showTrackInfo with the stored podcast and item, and error text is kept only for
 * some error ids.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast28571 podcast;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast28571 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Podcast28571.showTrackInfo(podcast, item, result);
    }

    @Override
    public final void onError(String error, int id) {
        // Ids -3 and -1 store the error text in lastBadHtml; any other id is ignored, so
        // lastBadHtml keeps its earlier value.
        switch (id) {
            case -3:
            case -1:
                podcast.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
