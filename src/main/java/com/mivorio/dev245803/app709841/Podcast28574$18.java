/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class Podcast28574$18 implements Runnable {
	final Podcast28574 this$0;

	Podcast28574$18(final Podcast28574 podcast) {
		this$0 = podcast;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
