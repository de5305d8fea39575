package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and shows an error toast when track info cannot be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio356457 this$0;

	/**
	 * @param outer
	 *            Audio356457 activity to notify of Error
	 */
	TrackInfoErrorTask( final Audio356457 outer ) {
		this$0 = outer;
	}

	@Override
	public final void run() {
		// No track fields change here, so values from an earlier track stay as they were.
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
