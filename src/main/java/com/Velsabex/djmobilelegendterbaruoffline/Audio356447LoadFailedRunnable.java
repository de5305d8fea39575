/*
 * Reports a failed track-info lookup on an Audio356447. It changes neither the track-info fields
 * nor the pending lookup, so earlier values stay in place.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356447LoadFailedRunnable implements Runnable {
    final Audio356447 audio;

    Audio356447LoadFailedRunnable(Audio356447 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        audio.removeDialog(Audio356447.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
