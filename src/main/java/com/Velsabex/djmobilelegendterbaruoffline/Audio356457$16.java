package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Receives the fetched stats for a selected audio item.
 */
final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
	final Audio356457 this$0;
	final AudioItem item;

	/**
	 * @param outer
	 *            The Audio356457 activity to update with fetched stats
	 */
	TrackInfoDownloadListener( final Audio356457 outer, final AudioItem audioItem ) {
		this$0 = outer;
		item = audioItem;
	}

	@Override
	public final void onStats( final ListenerStats stats ) {
		// Uses the item captured at construction, not the one currently selected.
		this$0.showTrackInfo( item, stats );
	}

	@Override
	public final void onError( final String badHtml, final int step ) {
		// Only steps -3 and -1 keep the HTML in lastBadHtml; all other steps are ignored.
		switch ( step ) {
			case -3:
			case -1:
				this$0.lastBadHtml = badHtml;
		}
	}
}
