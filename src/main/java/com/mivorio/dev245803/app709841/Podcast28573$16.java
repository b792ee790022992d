/*
 * Fills the owning Podcast28573's trackInfo fields from one AudioItem and its TrackInfo, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28573$16 implements MetaDataListener
{
  final Podcast28573 this$0;
  final AudioItem item;

  Podcast28573$16(Podcast28573 podcast, AudioItem audioItem)
  {
    this.this$0 = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Podcast28573.access$4600(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with artist, album and year set to empty strings so
    // no earlier track's values remain.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    // Runs only after every trackInfo field is set. showingTrackInfo is raised before access$4800
    // and dialog 2.
    Podcast28573.access$4400(this.this$0);
    this.this$0.showingTrackInfo = true;
    Podcast28573.access$4800(this.this$0);
    this.this$0.showDialog(2);
  }
}
