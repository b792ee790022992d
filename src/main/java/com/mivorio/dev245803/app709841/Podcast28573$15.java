/*
 * Listener for a RemoteTrackInfoTask tied to one AudioItem: results go with that item to
 * Podcast28573.access$2600, and errors with codes -3 or -1 store their text in lastBadHtml.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28573$15
  implements RemoteTrackInfoTask.Listener
{
  final Podcast28573 this$0;
  final AudioItem item;

  Podcast28573$15(Podcast28573 podcast, AudioItem audioItem)
  {
    this.this$0 = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3:
    case -1:
      this.this$0.lastBadHtml = paramString;
      break;
    // Any other code is ignored, so lastBadHtml keeps its earlier value.
    default:
      break;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Podcast28573.access$2600(this.this$0, this.item, paramShoutcastInfo);
  }
}
