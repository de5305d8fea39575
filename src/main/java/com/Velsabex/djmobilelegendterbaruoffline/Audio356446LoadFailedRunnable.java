/*
 * Reports a failed track-info lookup on an Audio356446. No track-info field changes, so the
 * activity keeps whatever values it held before.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356446LoadFailedRunnable implements Runnable {
    final Audio356446 audio;

    Audio356446LoadFailedRunnable(Audio356446 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes the waiting dialog and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
