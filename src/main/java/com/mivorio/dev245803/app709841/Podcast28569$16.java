/*
 * Metadata callback bound to one Podcast28569 activity and one AudioItem. When metadata arrives it
 * removes dialog 3, resets the track-info fields and fills them from the item and the metadata. It
 * then refreshes the view, marks the info as showing, prepares it and opens dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28569$16 implements MetaDataListener {
    final Podcast28569 this$0;
    final AudioItem item;

    Podcast28569$16(final Podcast28569 podcast28569, final AudioItem val$item) {
        super();
        this$0 = podcast28569;
        item = val$item;
    }
    
    @Override
    public final void onMetaDataLoaded(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty text rather than null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }
}
