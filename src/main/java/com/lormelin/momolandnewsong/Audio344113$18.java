package com.lormelin.momolandnewsong;

final class Audio344113$18 implements Runnable {

    Audio344113$18(Audio344113 tracks, AudioItem item) {
        owner = tracks;
        this.item = item;
    }

    /**
     * Fallback display that shows only the item's own title and description, with every looked-up
     * field left blank.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoFields();
        // The flag is set before showDialog, matching the track-info callback path.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio344113 owner;
    private final AudioItem item;
}
