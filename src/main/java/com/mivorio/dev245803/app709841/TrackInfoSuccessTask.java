/*
 * Runnable that removes dialog 3, clears the pending task and item, and fills the track info from
 * the item's title and description with the other fields empty. It then resets the scroll position
 * and shows dialog 2.
 */
package com.mivorio.dev245803.app709841;

final class TrackInfoSuccessTask implements Runnable
{
	TrackInfoSuccessTask( Podcast28575 podcast, AudioItem item )
		{
	  this.podcast = podcast;
	  this.item = item;
		}

	final Podcast28575 podcast;

	final AudioItem item;



  @Override
  public final void run()
		{
	  podcast.removeDialog( 3 );
	  podcast.trackInfoTask = null;
		podcast.pendingTrackInfoItem = null;
	  podcast.trackInfoTitle = item.title;
	  podcast.trackInfoArtist = "";
	  podcast.trackInfoAlbum = "";
	  podcast.trackInfoYear = "";
	  podcast.trackInfoShoutcast = "";
	  podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
	  podcast.showingTrackInfo = true;
	  podcast.showDialog( 2 );
		}
}
