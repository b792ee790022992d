/*
 * Runnable that closes dialog 3 and reports that track info could not be fetched.
 */
package com.mivorio.dev245803.app709841;

import android.widget.Toast;

final class Podcast28573$18
  implements Runnable
{
  final Podcast28573 this$0;

  Podcast28573$18(Podcast28573 podcast)
  {
    this.this$0 = podcast;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
