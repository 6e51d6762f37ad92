package com.lormelin.momolandnewsong;

final class Audio344058$17 implements TrackInfoCallback {
    final Audio344058 outer;
    final AudioItem item;

    Audio344058$17(Audio344058 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after the track fields are filled and
        // trackInfoReady is set.
        outer.removeDialog(3);
        Audio344058.access$5300(outer);
        outer.trackTitle = item.title;
        // Null track info still shows dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio344058.access$5100(outer);
        outer.trackInfoReady = true;
        Audio344058.access$5500(outer);
        outer.showDialog(2);
    }
}
