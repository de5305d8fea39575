package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356446$19 implements Runnable {
    final Audio356446 audio;

    Audio356446$19(Audio356446 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes the waiting dialog and shows a toast with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
