package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356447$19 implements Runnable {
    final Audio356447 audio;

    Audio356447$19(Audio356447 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
