/*
 * Runnable that shows the track-info dialog for an AudioItem from its title and description alone:
 * it removes dialog 3, clears and prepares the owner's track-info state, blanks artist, album,
 * year and shoutcast, refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast28579 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast28579 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast28579.clearTrackInfo(this.owner);
        Podcast28579.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast28579.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
