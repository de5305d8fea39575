/*
 * Runnable for a failed track info load: it closes dialog 3 on the owner and shows a long toast,
 * using the owner as the context.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

/**
 * Run on failure to display track info
 */
final class Audio356465LoadFailedRunnable implements Runnable {
	
	final Audio356465 owner;
	
	Audio356465LoadFailedRunnable(Audio356465 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast; the track info fields are left unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
