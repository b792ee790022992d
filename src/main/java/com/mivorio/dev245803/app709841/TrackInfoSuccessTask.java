package com.mivorio.dev245803.app709841;

final class TrackInfoSuccessTask implements Runnable
{
	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * are blanked.
	 */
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
	  Podcast28575.dismissLoadingDialog( podcast );
		// State is reset before the fields are filled, the reverse of TrackInfoCallback's order.
		Podcast28575.resetTrackInfoState( podcast );
	  podcast.trackInfoTitle = item.title;
	  podcast.trackInfoArtist = "";
	  podcast.trackInfoAlbum = "";
	  podcast.trackInfoYear = "";
	  podcast.trackInfoShoutcast = "";
	  podcast.trackInfoDescription = item.description;
		Podcast28575.refreshTrackInfoViews( podcast );
	  podcast.showingTrackInfo = true;
	  podcast.showDialog( 2 );
		}
}
