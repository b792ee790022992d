/*
 * Runnable that removes the Podcast28578 dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    // Outer Class
    final Podcast28578 podcast;

    // Constructor

    TrackInfoErrorTask(Podcast28578 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
