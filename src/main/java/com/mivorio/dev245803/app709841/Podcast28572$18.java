/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class Podcast28572$18 implements Runnable {
	final Podcast28572 podcast;

	Podcast28572$18(Podcast28572 this$0) {
		podcast = this$0;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast toast = Toast.makeText(podcast, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
