/*
 * Runnable that closes dialog 3, clears the pending track-info request and shows dialog 2 using
 * only the item's title and description, with artist, album, year and Shoutcast fields left blank,
 * following the same steps as the metadata callback with null metadata.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28577$17 implements Runnable {
    Podcast28577$17(Podcast28577 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast28577.clearPendingTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast28577.prepareTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        Podcast28577.updateTrackInfoDisplay(podcast);
        podcast.showDialog(2);
    }

    final AudioItem item;

    final Podcast28577 podcast;
}
