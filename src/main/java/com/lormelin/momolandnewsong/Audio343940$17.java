package com.lormelin.momolandnewsong;

final class Audio343940$17 implements TrackInfoCallback {
    final Audio343940 outer;
    final AudioItem item;

    Audio343940$17(Audio343940 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after the track fields are filled and
        // trackInfoReady is set.
        outer.removeDialog(3);
        Audio343940.access$5300(outer);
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
        Audio343940.access$5100(outer);
        outer.trackInfoReady = true;
        Audio343940.access$5500(outer);
        outer.showDialog(2);
    }
}
