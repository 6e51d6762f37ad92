package com.lormelin.momolandnewsong;

import android.widget.Toast;

final class Audio344113$19 implements Runnable {

    Audio344113$19(Audio344113 tracks) {
        owner = tracks;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio344113 owner;
}
