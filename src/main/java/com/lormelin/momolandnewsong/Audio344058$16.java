package com.lormelin.momolandnewsong;

final class Audio344058$16 implements StreamMetadataTask.DownloadListener {
    final Audio344058 outer;
    final AudioItem item;

    Audio344058$16(Audio344058 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ResultData resultData) {
        // Successful results are handed to the outer activity for this item.
        Audio344058.access$3300(this.outer, this.item, resultData);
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
