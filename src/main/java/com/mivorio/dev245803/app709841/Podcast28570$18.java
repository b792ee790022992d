/*
 * Runnable that closes dialog 3 on Podcast28570 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class Podcast28570$18 implements Runnable {
    final Podcast28570 this$0;

    Podcast28570$18(final Podcast28570 podcast28570) {
        super();
        this$0 = podcast28570;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
