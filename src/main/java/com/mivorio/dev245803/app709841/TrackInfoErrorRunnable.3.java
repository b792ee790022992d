/*
 * Runnable that removes dialog 3 on the owner and shows a long Toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast28579 owner;

    TrackInfoErrorRunnable(Podcast28579 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
