/*
 * Runnable that fills the owner's track info fields from an AudioItem alone and then opens dialog
 * 2; it keeps the owner and item it was built with and changes only state on the owner.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Shows the track info dialog without downloaded metadata
 */
final class Audio356465BlankInfoRunnable implements Runnable {
	
	final Audio356465 owner;
	final AudioItem item;
	
	Audio356465BlankInfoRunnable(Audio356465 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// The same display as Audio356465TrackInfoCallback, but with no metadata. Only the title and
		// description come from the item, and the other fields are cleared.
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackScrollReset();
		// The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
