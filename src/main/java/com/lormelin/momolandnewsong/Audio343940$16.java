package com.lormelin.momolandnewsong;

final class Audio343940$16 implements StreamMetadataTask.DownloadListener {
    final Audio343940 outer;
    final AudioItem item;

    Audio343940$16(Audio343940 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ResultData resultData) {
        // Successful results are handed to the outer activity for this item.
        Audio343940.access$3300(this.outer, this.item, resultData);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Every other error is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = result;
                // fall through;
            default:
                return;
        }
    }
}
