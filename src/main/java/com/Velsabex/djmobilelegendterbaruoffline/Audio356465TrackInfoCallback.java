/*
 * Callback that receives the result of a track info request for one AudioItem, copies it into the
 * owner's track info fields and then shows dialog 2.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Shows the track info dialog once the metadata request has finished
 */
final class Audio356465TrackInfoCallback implements
		TrackInfoCallback {
	final Audio356465 owner;
	final AudioItem item;
	
	Audio356465TrackInfoCallback(Audio356465 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown. A null info sets artist, album and year to
		// empty strings rather than null. The fields are set before trackScrollReset.
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		if( info != null ) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast and description never come from the TrackInfo: shoutcast is always cleared,
		// and the description is the item's own.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackScrollReset();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
