/*
 * Opens dialog 2 with only what the audio item carries, its title and description, leaving artist,
 * album, year and the shoutcast field blank.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoShowRunnable implements Runnable {
    final Podcast28571 podcast;
    final AudioItem item;

    TrackInfoShowRunnable(Podcast28571 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast28571.resetTrackInfoState(podcast);
        // Here the dialog is prepared before the fields are set, the reverse of
        // TrackInfoMetaDataListener.
        Podcast28571.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast28571.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
