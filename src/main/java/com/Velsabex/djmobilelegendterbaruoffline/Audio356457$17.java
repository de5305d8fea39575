package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Updates fields for a selected playlist item and its fetched TrackInfo.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio356457 this$0;
	final AudioItem item;

	/**
	 * @param outer
	 *            The Audio356457 activity to update with fetched TrackInfo
	 */
	TrackInfoLoadedCallback( final Audio356457 outer, final AudioItem audioItem ) {
		this$0 = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo ) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog( 3 );
		this$0.clearPendingTrackInfo();
		this$0.trackTitle = item.title;
		// A null trackInfo gives empty strings, so the views never keep a previous track's artist,
		// album or year.
		if ( trackInfo != null ) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// Always cleared here, whether or not trackInfo arrived.
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.updateDialogActions();
		this$0.showDialog( 2 );
	}
}
