/*
 * Receives looked-up metadata for an item and fills the track-info fields on Podcast28578 from it,
 * then builds and shows the track-info dialog after removing the earlier one and cancelling
 * pending lookups.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoCallback implements MetaDataListener {
    // Outer Class
    final Podcast28578 podcast;
    // Fields
    final AudioItem item;

    // Constructor

    TrackInfoCallback(Podcast28578 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetaData(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.cancelRunningMediaInfoFactory();
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty and only
        // the item's title and description filled.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.createTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.cancelRunningRemoteTrackInfoTask();
        podcast.showDialog(2);
    }
}
