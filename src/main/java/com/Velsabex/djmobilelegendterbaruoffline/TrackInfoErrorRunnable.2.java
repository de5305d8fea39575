package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio356437 audio;

    TrackInfoErrorRunnable(Audio356437 audio2) {
        audio = audio2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
