/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class Podcast28577$18 implements Runnable {
    Podcast28577$18(Podcast28577 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Podcast28577 podcast;
}
