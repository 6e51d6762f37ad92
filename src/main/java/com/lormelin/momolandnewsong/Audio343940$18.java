package com.lormelin.momolandnewsong;

final class Audio343940$18 implements Runnable {
    final Audio343940 outer;
    final AudioItem item;

    Audio343940$18(Audio343940 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as a null track info: only the title and description come from the item,
        // then dialog 2 is shown.
        outer.removeDialog(3);
        Audio343940.access$5300(outer);
        Audio343940.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio343940.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
