/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356435LoadFailedRunnable implements Runnable {

final Audio356435 outer;

Audio356435LoadFailedRunnable(Audio356435 activity) {
    outer = activity;
}

@Override
public final void run() {
    // 3: "getting track info" dialog
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
