package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast instead of track info.
 */
final class Audio356428$19 implements Runnable {
    final Audio356428 this$0;

    Audio356428$19(Audio356428 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
