package com.lormelin.momolandnewsong;

final class Audio344058$18 implements Runnable {
    final Audio344058 outer;
    final AudioItem item;

    Audio344058$18(Audio344058 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as a null track info: only the title and description come from the item,
        // then dialog 2 is shown.
        outer.removeDialog(3);
        Audio344058.access$5300(outer);
        Audio344058.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio344058.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
