/*
 * Fills the podcast's track-info fields from received metadata and opens dialog 2; title and
 * description come from the audio item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoMetaDataListener implements MetaDataListener {
    final Podcast28571 podcast;
    final AudioItem item;

    TrackInfoMetaDataListener(Podcast28571 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo meta) {
        podcast.removeDialog(3);
        Podcast28571.resetTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        if (meta != null) {
            podcast.trackInfoArtist = meta.artist;
            podcast.trackInfoAlbum = meta.album;
            podcast.trackInfoYear = meta.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Views are updated and the flag set before prepareTrackInfoDialog runs, whereas
        // TrackInfoShowRunnable prepares the dialog before writing the fields.
        Podcast28571.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast28571.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
