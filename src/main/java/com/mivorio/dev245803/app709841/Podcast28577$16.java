/*
 * Metadata callback for one audio item that closes dialog 3 and clears the pending track-info
 * request, then fills the podcast's track-info fields. Title and description come from the item,
 * artist, album and year from the metadata or blank when it is null, and the Shoutcast field is
 * always blank; the fields are prepared and shown before dialog 2 opens.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28577$16
	implements MetaDataListener {
    Podcast28577$16(Podcast28577 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetaData(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast28577.clearPendingTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null trackInfo gives blank strings rather than nulls, so the display step always gets
        // text.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast28577.prepareTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        Podcast28577.updateTrackInfoDisplay(podcast);
        podcast.showDialog(2);
    }

    final AudioItem    item;

    final Podcast28577    podcast;
}
