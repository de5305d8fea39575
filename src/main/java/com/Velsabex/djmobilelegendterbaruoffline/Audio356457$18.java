package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio356457 this$0;
	final AudioItem item;

	/**
	 * @param outer
	 *            The Audio356457 activity to update
	 */
	TrackInfoFallbackTask( final Audio356457 outer, final AudioItem audioItem ) {
		this$0 = outer;
		item = audioItem;
	}

	/**
	 * Fills the same fields as TrackInfoLoadedCallback does for a null TrackInfo.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in TrackInfoLoadedCallback.
		this$0.removeDialog( 3 );
		this$0.clearPendingTrackInfo();
		this$0.updateDialogActions();
		// show the item's own info with empty artist, album and year
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
