/*
 * Closes the owner's progress dialog, then shows a long toast with the unable_to_get_track_info
 * message, using the activity given at construction as the toast's context.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356444LoadFailedRunnable implements Runnable {

		private final Audio356444 owner;

		Audio356444LoadFailedRunnable(Audio356444 activity) {
			super();
			owner = activity;
		}

		@Override
		public final void run() {
			// 3 is the progress dialog
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
