package com.lormelin.momolandnewsong;

final class Audio344113$17 implements TrackInfoCallback {

    Audio344113$17(Audio344113 tracks, AudioItem item) {
        owner = tracks;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Old state is cleared first, so the dialog never mixes fields from a previous track.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;

        // When no track info is available, the fields get empty strings instead of null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The fields are filled before the flag is set and the dialog is shown.
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }

    private final Audio344113 owner;
    private final AudioItem item;
}
