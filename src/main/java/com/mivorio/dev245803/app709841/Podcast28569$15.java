/*
 * Download callback bound to one Podcast28569 activity and one AudioItem. A finished download goes
 * to showTrackInfo for that item, while an error only stores the given HTML text on the activity.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28569$15 implements Downloads.DownloadListener {
    final Podcast28569 this$0;
    final AudioItem item;

    Podcast28569$15(final Podcast28569 podcast28569, final AudioItem val$item) {
        super();
        this$0 = podcast28569;
        item = val$item;
    }
    
    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        this$0.showTrackInfo(item, downloadResult);
    }
    
    @Override
    public final void onDownloadError(final String lastFailedHtml, final int failReason) {
        // Only fail codes -3 and -1 keep the text; every other code is ignored.
        switch (failReason) {
        case -3:
        case -1: {
            this$0.lastFailedHtml = lastFailedHtml;
            break;
        }
        default:
            break;
        }
    }
}
