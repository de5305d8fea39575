package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast instead of track info.
 */
final class Audio356428LoadFailedRunnable implements Runnable {
    final Audio356428 activity;

    Audio356428LoadFailedRunnable(Audio356428 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio356428.DIALOG_PROGRESS_SHOW_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
