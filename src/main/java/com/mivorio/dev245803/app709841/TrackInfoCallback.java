/*
 * Receives metadata loaded for one audio item and fills the track info fields on the Podcast28575
 * from it and from the item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoCallback implements MetaDataListener
{
TrackInfoCallback( Podcast28575 podcast, AudioItem item )
	{
    this.podcast = podcast;
    this.item = item;
	}

final Podcast28575 podcast;

final AudioItem item;



@Override
public final void onMetaDataLoaded( TrackInfo info )
	{
	podcast.removeDialog( 3 );
	podcast.trackInfoTask = null;
  podcast.trackInfoTitle = item.title;
  // Without metadata, artist, album and year are blanked so that values from an earlier item do
  // not show.
  if( null != info )
  	{
    podcast.trackInfoArtist = info.artist;
    podcast.trackInfoAlbum = info.album;
    podcast.trackInfoYear = info.year;
  	}
  else
  	{
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
  	}
  podcast.trackInfoShoutcast = "";
  podcast.trackInfoDescription = item.description;
	podcast.trackInfoScrollY = 0;
  podcast.showingTrackInfo = true;
	podcast.pendingTrackInfoItem = null;
  podcast.showDialog( 2 );
	}
}
