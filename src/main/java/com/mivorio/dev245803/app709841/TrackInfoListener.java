/*
 * Listener that fills the owner's track-info fields from the AudioItem's title and description
 * plus the artist, album and year of the received TrackDetails, then refreshes the views and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoListener implements TrackDetailsListener {
    final Podcast28579 owner;
    final AudioItem item;

    TrackInfoListener(Podcast28579 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.owner.removeDialog(3);
        Podcast28579.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackDetails still shows the dialog, with artist, album and year left blank.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast28579.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Podcast28579.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
