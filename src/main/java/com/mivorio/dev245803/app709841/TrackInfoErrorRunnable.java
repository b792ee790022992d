/*
 * Closes dialog 3 on the podcast, then shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast28571 podcast;

    TrackInfoErrorRunnable(Podcast28571 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
