/*
 * Download callback bound to one Podcast28570 activity and one AudioItem. A finished download goes
 * to showTrackInfo for that item, while an error only stores the given HTML text on the activity.
 */
package com.mivorio.dev245803.app709841;

final class Podcast28570$15 implements Downloads.DownloadListener {
    final Podcast28570 this$0;
    final AudioItem item;

    Podcast28570$15(final Podcast28570 podcast28570, final AudioItem val$item) {
        super();
        this$0 = podcast28570;
        item = val$item;
    }
    
    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        this$0.showTrackInfo(item, downloadResult);
    }
    
    @Override
    public final void onDownloadError(final String lastBadHtml, final int failReason) {
        // Only fail codes -3 and -1 keep the text; every other code is ignored.
        switch (failReason) {
        case -3:
        case -1: {
            this$0.lastBadHtml = lastBadHtml;
            break;
        }
        default:
            break;
        }
    }
}
