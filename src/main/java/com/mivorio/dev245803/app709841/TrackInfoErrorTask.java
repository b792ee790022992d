/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	TrackInfoErrorTask( Podcast28575 podcast )
		{
	  this.podcast = podcast;
		}

	final Podcast28575 podcast;



	@Override
	public final void run()
		{
	  podcast.removeDialog( 3 );
	  Toast.makeText( podcast, R.string.unable_to_get_track_info,
	    Toast.LENGTH_LONG ).show();
		}
}
