/*
 * Watcher for one audio item that passes its shoutcast info to showTrackInfo when track info
 * arrives, and keeps the returned page on some errors.
 */
package com.mivorio.dev245803.app709841;

final class TrackLoadCallback implements TrackInfoWatcher
{
TrackLoadCallback( Podcast28575 podcast, AudioItem item )
	{
    this.podcast = podcast;
    this.item = item;
	}

final Podcast28575 podcast;

final AudioItem item;



@Override
public final void onTrackInfoAvailable( String title, String artist, String album, String year, ShoutcastInfo shoutcastInfo )
	{
    podcast.showTrackInfo( item, shoutcastInfo );
	}



/**
 * Any error code other than the two listed leaves lastBadHtml unchanged.
 */
public final void onError( String badHtml, int errorCode )
	{
    switch( errorCode )
    	{
      // Keep the returned page for these error codes.
      case( -3 ):
      case( -1 ):
        {
        podcast.lastBadHtml = badHtml;
        break;
        }
      default:
        {
        break;
        }
    	}
	}
}
