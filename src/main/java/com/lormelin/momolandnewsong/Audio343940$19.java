package com.lormelin.momolandnewsong;

import android.widget.Toast;

final class Audio343940$19 implements Runnable {
    final Audio343940 outer;

    Audio343940$19(Audio343940 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
