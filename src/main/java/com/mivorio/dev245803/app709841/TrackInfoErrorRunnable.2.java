/*
 * Runnable that removes dialog 3 from the given Podcast28576 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast28576 podcast;
	TrackInfoErrorRunnable(Podcast28576 p) {
		podcast = p;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
