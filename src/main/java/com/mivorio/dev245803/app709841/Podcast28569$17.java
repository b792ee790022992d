/*
 * Runnable bound to one Podcast28569 activity and one AudioItem that shows dialog 2 using only the
 * item's title and description. It removes dialog 3, resets and prepares the track info, blanks
 * every other field, then refreshes the view before showing.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28569$17 implements Runnable {
    final Podcast28569 this$0;
    final AudioItem item;

    Podcast28569$17(final Podcast28569 podcast28569, final AudioItem val$item) {
        super();
        this$0 = podcast28569;
        item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoDialog();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
