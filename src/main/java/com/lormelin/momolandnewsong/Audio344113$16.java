package com.lormelin.momolandnewsong;

final class Audio344113$16
    implements StreamMetadataTask.DownloadListener {

    Audio344113$16(Audio344113 tracks, AudioItem item) {
        owner = tracks;
        this.item = item;
    }

    /**
     * Forwards the downloaded result together with the item it was requested for.
     */
    @Override
    public final void onComplete(ResultData data) {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        switch (i) {
            default:
                break;

            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
        }
    }

    private final Audio344113 owner;
    private final AudioItem item;
}
