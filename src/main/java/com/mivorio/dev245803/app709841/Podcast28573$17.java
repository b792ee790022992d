/*
 * Runnable for one AudioItem that replaces dialog 3 with dialog 2, showing only its title and
 * description.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28573$17
  implements Runnable
{
  final Podcast28573 this$0;
  final AudioItem item;

  Podcast28573$17(Podcast28573 podcast, AudioItem audioItem)
  {
    this.this$0 = podcast;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Podcast28573.access$4600(this.this$0);
    // Unlike the MetaDataListener path, this runs before the fields are filled.
    Podcast28573.access$4800(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    // There is no TrackInfo here, so these are blanked to keep an earlier track's values off
    // screen.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Podcast28573.access$4400(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
