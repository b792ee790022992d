/*
 * Runnable that shows track details for an item on the Podcast28578 screen, using only the item's
 * own title and description. It first clears any pending lookups and the previous dialog.
 */
package com.mivorio.dev245803.app709841;

final class ShowTrackInfoTask implements Runnable {
    // Outer Class
    final Podcast28578 podcast;
    // Fields
    final AudioItem item;

    // Constructor

    ShowTrackInfoTask(Podcast28578 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.cancelRunningMediaInfoFactory();
        podcast.cancelRunningRemoteTrackInfoTask();
        // Artist, album, year and shoutcast are blanked so values left from an earlier lookup are
        // not shown for this item.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.createTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
